package me.gall.verdandi;

/**
 * The social features of the game, as its Android side offers them.
 */
public interface ISocial
{
}
