package com.solrator.toolkit.security.crypto.ec;

import java.security.spec.ECPoint;

/**
 * This class implements an affine elliptic curve point. It represents a point with X and
 * Y coordinates where the Z coordinate is equal to one, i.e. in affine coordinates.
 */
final class AffinePoint
{

   /**
    * The owner of the affine point.
    */
   final ECPointMultiplier owner;

   /**
    * The affine X coordinate of the affine point.
    */
   ExtendedElement xCoord;

   /**
    * The affine Y coordinate of the affine point.
    */
   ExtendedElement yCoord;

   /**
    * The infinity flag that indicates whether this affine point represents the identity of
    * the elliptic curve group. This means that the X and Y coordinates are undefined and
    * the point represents the identity of the elliptic curve group. The identity of the
    * elliptic curve group is the point to point to infinity and can also be thought of as
    * zero, nothing, or origin.
    */
   boolean infinity;

   /**
    * Constructor that creates a new affine point owned by the given point multiplier.
    *
    * @param owner
    *           The point multiplier that owns and uses this point.
    */
   AffinePoint(ECPointMultiplier owner)
   {

      // The coordinates start null and infinity starts false. The caller must set them before
      // toEcPoint is used.
      super();

      this.owner = owner;
   }

   /**
    * Converts this affine point to an elliptic curve point. If this point is the
    * identity, the singleton POINT_INFINITY is returned otherwise a new ECPoint is
    * constructed from this affine point.
    *
    * @return The ECPoint or POINT_INFINITY that represents this affine point.
    *
    * @see java.security.spec.ECPoint
    */
   ECPoint toEcPoint()
   {

      // The infinity flag is checked first because the coordinates are undefined for the identity
      // and may be null.
      if (this.isInfinity())
      {
         return ECPoint.POINT_INFINITY;
      } else
      {
         // Each call builds a new ECPoint from the current coordinate values.
         return new ECPoint(this.xCoord.toBigInteger(), this.yCoord.toBigInteger());
      }
   }

   /**
    * The infinity accessor that returns true if this affine point is the identity of the
    * elliptic curve group. The identity is also called the infinity point, or the point at
    * infinity, and can be though of as the number zero, nothing, or the origin.
    *
    * @return True if this affine point is the identity, false when it is not the identity.
    */
   boolean isInfinity()
   {

      return this.infinity;
   }

   /**
    * Modifies the infinity flag that represents if this affine point is the identity of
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
