package unnamed;

/**
 * MenuItem whose only setting is a height given at construction.
 */
public final class IntMessage extends MenuItem {
    public IntMessage() {
        // empty constructor
    }

    public IntMessage(int topMargin) {
        this.setHeight(topMargin);
    }
}
