/*
 * Stand-in for the push SDK's Tag class: only its TagType enum, which the app sends as the type of
 * the tags it posts.
 */
package com.growthpush.model;

/**
 * A tag set on a push client.
 */
public final class Tag {

    private Tag() {
    }

    /**
     * The kind of a tag.
     */
    public enum TagType {
        /**
         * A tag the application sets itself.
         */
        custom
    }
}
