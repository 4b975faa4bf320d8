package net.midemex.network;

/**
 * Retrofit service of the central WS and of the repository; Retrofit implements it.
 */
public interface BaseInterfaceApi {
}
