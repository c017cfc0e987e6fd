/**
 * An obstacle. An arrow that touches it falls; a hit one is removed after hitFrames frames.
 */
final
class EnemyShot extends MovingSprite
{
    boolean  hit;
    int      hitFrames;
}
