/*
 * Has no fields or methods, so an instance carries only its type.
 */
package com.up366.judicial.common.bus;

public class LoginSuccessEvent {
}
