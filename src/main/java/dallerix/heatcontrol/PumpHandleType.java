package dallerix.heatcontrol;

/**
 * Package-private; reordering constants changes their ordinal() values.
 */
enum PumpHandleType {
    handleEvent,     //事件处理
    handleState,     //状态处理
    handleParam,     //参数处理
    handleInfo,      //信息处理
    handleTerminate, //终止处理
}
