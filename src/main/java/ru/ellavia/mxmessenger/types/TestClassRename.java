/*
 * Declares an empty class with no fields or methods.
 */
package ru.ellavia.mxmessenger.types;

public class TestClassRename {}
