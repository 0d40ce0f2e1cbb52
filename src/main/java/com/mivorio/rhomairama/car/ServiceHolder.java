package com.mivorio.rhomairama.car;

/**
 * A service that hands itself to its bound clients through a ServiceBinder.
 */
public interface ServiceHolder {
}
