/**
 * A target. type picks its image, playImages[ 2 + type ]; a hit one shows its hit image for
 * hitFrames frames before it is scored. A bomb fails the level, a halfScore item scores 5.
 */
final
class FallingItem extends MovingSprite
{
    int      type;
    boolean  hit;
    int      hitFrames;
    boolean  bomb;
    boolean  halfScore;
}
