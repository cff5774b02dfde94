package de.zalrivel;

/**
 * The app's global state, shared by the activity and the web view fragment. It starts at
 * INITIAL_LOADING.
 */
public enum AppState {
    INITIAL_LOADING,
    NETWORK_UNREACHABLE,
    NORMAL,
    PAGE_LOADING;

    private static volatile AppState state = INITIAL_LOADING;

    public static AppState getState() {
        return state;
    }

    public static void setState(AppState newState) {
        state = newState;
    }
}
