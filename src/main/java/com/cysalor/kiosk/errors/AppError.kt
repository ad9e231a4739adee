/*
 * Four error kinds; AbsFragment sends any non-null one to the splash screen.
 */
package com.cysalor.kiosk.errors

enum class AppError {
    INIT, PRINTER, CONNECTION, USER
}
