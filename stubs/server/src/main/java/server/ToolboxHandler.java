/*
 * Stand-in for the vendor's web services: the host services.toolbox.example.
 */
package server;

/**
 * Endpoints of services.toolbox.example (none yet: every path answers 404).
 */
class ToolboxHandler extends Routes {
}
