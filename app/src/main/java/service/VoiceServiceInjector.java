package service;

/** Entry point of the voice service's injection (its fields are read from the component). */
public interface VoiceServiceInjector {
}
