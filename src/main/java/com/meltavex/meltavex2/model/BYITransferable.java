package com.meltavex.meltavex2.model;

/**
 * Marks the objects that travel to and from the cloud.
 */
public interface BYITransferable {
}
