package net.midemex.network;

/**
 * Retrofit service of the passenger-app WS; Retrofit implements it.
 */
public interface BaseInterfaceWsAppPassageiroApi {
}
