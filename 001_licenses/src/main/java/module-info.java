/**
 * Open, so every package allows deep reflection at run time; java.logging serves LicenseManager's
 * Logger.
 */
open module LicenseLib {
    requires java.logging;    
}
