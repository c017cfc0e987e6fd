/**
 * Something on the play field that moves up or down the screen: its position, and the pixels it
 * moves per step (negative is up). The moving platform is one as it is.
 */
class MovingSprite
{
    int      x;
    int      y;
    int      speed;
}
