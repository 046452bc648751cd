package service;

/** Entry point of the listener service's injection (its fields are read from the component). */
public interface ListenerServiceInjector {
}
