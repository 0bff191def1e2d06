/**
 * Concrete subclass of GameEngine; all behaviour is inherited.
 */
public final class GameApp extends GameEngine
{

}
