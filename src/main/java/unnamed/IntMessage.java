package unnamed;

/**
 * Widget2 whose only setting is a height given at construction.
 */
public final class IntMessage extends Widget2 {
    public IntMessage() {
        // empty constructor
    }

    public IntMessage(int topMargin) {
        this.setHeight(topMargin);
    }
}
