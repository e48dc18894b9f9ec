/*
 * Declares an empty application class with no fields or behaviour.
 */
package com.dornefen.speedview;

public class Application
{
}
