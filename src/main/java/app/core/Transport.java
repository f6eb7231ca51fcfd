package app.core;

/** How an HTTP client reaches its hosts. */
public interface Transport {
}
