/**
 * The arrows left in the current level.
 */
final
class AmmoCounter
{
    int      count;
}
