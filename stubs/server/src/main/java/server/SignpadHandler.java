/*
 * Stand-in for the vendor's web services: the host services.signpad.example.
 */
package server;

/**
 * Endpoints of services.signpad.example (none yet: every path answers 404).
 */
class SignpadHandler extends Routes {
}
