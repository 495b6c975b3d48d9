/*
 * Five package-private enum constants, usable only within this package.
 */
package dallerix.heatcontrol;

enum PumpHandleType {
    handleEvent,
    handleState,
    handleParam,
    handleInfo,
    handleTerminate,
}
