/*
 * Namespace holding an empty nested Post type with no fields or behaviour.
 */
package com.evrorex.bibliotheca.models;

public class PostModels {

    public static class Post {
    }
}
