package org.ixbefen.models;

/**
 * Base of the model objects.
 */
public class Model
{
}
