/*
 * Declares an empty class with no fields or methods.
 */
package com.up366.judicial.logic.mine.register;

public class RegisterNotification{
}
