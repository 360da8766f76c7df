package com.solrator.toolkit.security.crypto.ec;

import java.security.spec.ECPoint;

/**
 * This class implements an Jacobian elliptic curve point. It represents a point with X and
 * Y,Z coordinates in Jacobian coordinates. The JacobianPoint uses shared temporary
 * elements provided by the BaseEcCurve.
 * <p>
 * Note that a Jacobian projective coordinates is in the form (x, y, z) and an
 * affine coordinates is (x,y). A projective coordinate is converted into an affine
 * coordinate by the transformation (x,y,z) -> (x/z^2, y/z^3).
 *
 */
final class JacobianPoint
{

   /**
    * The owner of this point.
    */
   final BaseEcCurve owner;

   /**
    * The X coordinate of the point.
    */
   ModularElement xCoord;

   /**
    * The Y coordinate of the point.
    */
   ModularElement yCoord;

   /**
    * The Z coordinate of the point.
    */
   ModularElement zCoord;

   /**
    * The infinity flag that indicates whether this point represents the identity of
    * the elliptic curve group. This means that the coordinates are undefined and
    * the point represents the identity of the elliptic curve group. The identity of the
    * elliptic curve group is point to point to infinity and can also be thought of as
    * zero, or origin, or the number zero in certain ways of looking at things.
    */
   boolean infinity;

   /**
    * Constructor that creates a new Jacobian point owned by the given curve.
    *
    * @param owner
    *           The curve that owns and uses this point.
    */
   JacobianPoint(BaseEcCurve owner)
   {
      // The coordinates start null and must be assigned before any use.
      super();
      this.owner = owner;
   }

   /**
    * Converts this point to an elliptic curve point. If this point is the
    * identity, the singleton POINT_INFINITY is returned otherwise a new ECPoint is
    * constructed from the affine form of this point.
    * Performs a modular inversion, so it is costly.
    *
    * @return The ECPoint or POINT_INFINITY that represents this point.
    *
    * @see java.security.spec.ECPoint
    */
   ECPoint toEcPoint()
   {
      if (this.isInfinity())
         return ECPoint.POINT_INFINITY;
      // The owner's shared tempA and tempB are overwritten here. This conversion must not run
      // while other code still needs those temporaries, and it is not safe to run on the same
      // curve from several threads.
      this.zCoord.invert(this.owner.tempA);
      // tempA = Z^-1
      this.owner.tempA.multiply(this.owner.tempA, this.owner.tempB);
      // tempB = Z^-2
      this.owner.tempA.multiply(this.owner.tempB, this.owner.tempA);
      // tempA = Z^-3
      this.owner.tempB.multiply(this.xCoord, this.owner.tempB);
      // At this point tempB holds X*Z^-2 and tempA holds Y*Z^-3. The order matters, because tempA
      // was only reused for Y after Z^-3 had been copied into the products.
      this.owner.tempA.multiply(this.yCoord, this.owner.tempA);
      // normal coordinates (x,y) = (X*Z^(-2),Y*Z^(-3)) = (X/Z^2,Y/Z^3).
      return new ECPoint(this.owner.tempB.toBigInteger(), this.owner.tempA.toBigInteger());
   }

   /**
    * The infinity accessor that returns true if this point is the identity of the
    * elliptic curve group. The identity is also called the infinity point, or the point at
    * infinity, and can be though of as the number zero, nothing, or the origin.
    *
    * @return True if this point is the identity, false when it is not the identity.
    */
   boolean isInfinity()
   {
      return this.infinity;
   }

   /**
    * Modifies the infinity flag that represents if this point is the identity of
    * the curve.
    *
    * @param b
    *           The boolean value to set infinity to, true for identity, false for
    *           otherwise.
    */
   void setInfinity(boolean b)
   {
      this.infinity = b;
   }
}
