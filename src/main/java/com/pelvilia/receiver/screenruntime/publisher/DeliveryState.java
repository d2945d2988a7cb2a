/*
 * Two-state enum, IDLE or DELIVERED, with no behavior attached.
 */
package com.pelvilia.receiver.screenruntime.publisher;

public enum DeliveryState {
    IDLE,
    DELIVERED
}
