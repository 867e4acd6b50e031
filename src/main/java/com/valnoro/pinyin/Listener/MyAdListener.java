/*
 * Declares an empty public class with no fields or methods.
 */
package com.valnoro.pinyin.Listener;

public class MyAdListener
{
}
