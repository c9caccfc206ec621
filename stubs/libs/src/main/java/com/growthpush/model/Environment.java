/*
 * Stand-in for the push SDK's Environment enum: which push environment a client registers in.
 */
package com.growthpush.model;

/**
 * The push environment an application registers its clients in.
 */
public enum Environment {
    development,
    production
}
