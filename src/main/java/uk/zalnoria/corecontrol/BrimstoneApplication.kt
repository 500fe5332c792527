/*
 * Application subclass with no overrides, so it adds no startup behaviour.
 */
package uk.zalnoria.corecontrol

import android.app.Application

class BrimstoneApplication : Application()
