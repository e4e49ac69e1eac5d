package cc.ui;

// Enum for display mode
public enum DisplayMode {
    FULL_SCREEN,
    POPUP
}
