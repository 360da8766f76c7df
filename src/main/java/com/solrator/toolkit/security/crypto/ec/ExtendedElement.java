package com.solrator.toolkit.security.crypto.ec;

/**
 * This represents the base class element for curves used with the ECPointMultiplier class.
 */
abstract class ExtendedElement extends FieldElement2
{
    /**
     * Narrower view of the same object passed to super, kept so subclasses reach ECPointMultiplier
     * members without casting.
     */
    final ECPointMultiplier curve;

    ExtendedElement(final ECPointMultiplier curve)
    {
        super(curve);
        this.curve = curve;
    }

    abstract void doublePoint();
    abstract void addPoints(final ExtendedElement e1, final ExtendedElement e2);
    abstract void normalize();
    abstract void divide(final ExtendedElement divisor, final ExtendedElement quotient);
    abstract void addOne();

        /**
         * Point addition here is plain field addition of this element with p1, done in place.
         */
        final void addPoint(final ExtendedElement p1)
        {
            add(p1);
        }
}
