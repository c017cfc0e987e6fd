/**
 * An arrow in flight. angle is its heading in degrees, speed its pixels per step, ticks the steps
 * flown; tipX, tipY is the point that hits, radius how far from it a hit still counts. A stuck
 * arrow rides the platform, a falling one drops.
 */
final
class Projectile extends MovingSprite
{
    int      tipX;
    int      tipY;
    int      angle;
    int      ticks;
    boolean  stuck;
    boolean  falling;
    int      radius = 3;
}
