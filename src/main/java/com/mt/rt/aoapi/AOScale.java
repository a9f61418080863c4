/*
 * Sends one XML command, built from a JSON object, to several scales at once and reports progress
 * through a CommListener. write builds the XML, caps its size, creates one ScaleSocket per valid
 * and distinct address, and hands the bytes to each socket's background task. A timer then polls
 * until every socket is idle, clears writeBusy and fires the all-done event. writeBusy makes
 * further write calls return at once until that happens or cleanup runs; getWriteErrorCode reads
 * the per-socket results afterwards. Events from the sockets and from this class go to the same
 * listener, often from worker or timer threads.
 */
package com.mt.rt.aoapi;

import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import static com.mt.rt.aoapi.ScaleLog.logDebug;
import static com.mt.rt.aoapi.ScaleLog.logError;

public class AOScale {

    private static final String TAG = "AOScale";
    /**
     * The EVT_* values are passed as the event argument of CommListener.onEvent, and the failure
     * codes among them are also what getWriteErrorCode returns for a socket.
     */
    public static final int EVT_COMM_TRANSMITION_BEGIN = 1; // 开始通信
    public static final int EVT_COMM_TRANSMITION_END = 2; // 通信结束
    public static final int EVT_COMM_WAITE_ALL_END = 3; // 所有等待结束
    /**
     * The limit checked in write is 145000 bytes of UTF-8 payload.
     */
    public static final int EVT_COMM_WAITE_DATA_TOOLONG = 4; // 要传送的数据长度超长
    /**
     * For a socket that ended with this event, getWriteErrorCode lists the number the scale sent
     * in its Rejected answer instead of 5.
     */
    public static final int EVT_COMM_SCALE_REPORT_ERROR = 5; // 称主板回复错误应答,(需要调用getWriteErrorCode())
    public static final int EVT_COMM_SENDDATA_SECCESS = 6; // 发送数据成功
    public static final int EVT_COMM_SENDDATA_EXCEPTION = 8; // 发送数据异常
    public static final int EVT_COMM_RECVDATA_UNCOMPLETE = 10; // 接收到非完整数据
    public static final int EVT_COMM_RECVDATA_UNKNOWN = 11; // 接收到未知数据
    public static final int EVT_COMM_RECVDATA_EXCEPTION = 12; // 接收数据异常
    public static final int EVT_COMM_RECVDATA_TIMEOUT = 13; // 接收数据超时,通讯超时时间为3秒
    public static final int EVT_SOCKET_OPEN_FAILED = 14; // 建立连接失败
    public static final int EVT_SOCKET_CONNECT_FAILED = 15; // 连接失败
    public static final int EVT_SOCKET_CONNECT_EXCEPTION = 16; // 连接异常
    public static final int EVT_SOCKET_DISCONNECT_EXCEPTION = 17; // 断开连接异常
    public static final int EVT_PARSE_JSON_EXCEPTION = 19; // 解析JSON数据异常
    public static final int EVT_GENERAL_EXCEPTION = 20; // 异常
    public static final int EVT_SCALE_COUNT_IS_FULL = 21; // 连接称的数量已达上限

    public static final int E_XML_ERR_PARSING_MSG_HEADER = 1001; // 分析通信指令（XML）头信息错误
    public static final int E_XML_ERR_PARSING_ARTS_HEADER = 1002; // 分析通信指令（XML）数据头结束信息错误
    public static final int E_XML_ERR_PARSING_MSGTYPE_VALUE = 1003; // 分析通信指令（XML）数据的messsage type错误
    public static final int E_XML_ERR_INVALID_MSGTYPE_VALUE = 1004; // 通信指令（XML）数据的messsage type不在范围内
    public static final int E_XML_ERR_SERVICE_NOT_AVAILABLE = 1005; // 不提供该服务
    public static final int E_XML_ERR_PARSING_ACTIONCODE_ATTR = 1006; // 分析通信指令（XML）数据的Action Code属性错误
    public static final int E_XML_ERR_PARSING_ACTIONCODE_VALUE = 1007; // 分析通信指令（XML）数据的Action Code错误
    public static final int E_XML_ERR_INVALID_ACTIONCODE_VALUE = 1008; // 通信指令（XML）数据的Action Code不在规定值范围内
    public static final int E_XML_ERR_PARSING_TYPE = 1009; // 分析通信指令（XML）数据的TypeCode错误
    public static final int E_XML_ERR_INVALID_TYPE = 1010;// 通信指令（XML）数据的TypeCode不在规定值范围内
    public static final int E_XML_ERR_PARSING_DEVICETIME = 1011; // 通信指令（XML）数据的DeviceTime不在规定值范围内
    public static final int E_XML_ERR_PARSING_FIRMWARE_FILE = 1012; // 分析通信指令（XML）数据的固件文件错误
    public static final int E_XML_ERR_PARSING_FILE = 1013; // 分析文件失败
    public static final int E_XML_ERR_READING_CONFIG_VALUE = 1014; // 读取设置数据错误
    public static final int E_XML_ERR_WRITING_CONFIG_VALUE = 1015; // 写设置数据错误
    public static final int E_XML_ERR_PARSING_OBJECT = 1016; // 分析通信指令（XML）数据的Object错误
    public static final int E_XML_ERR_INVALID_PASSCODE_VALUE = 1017;// 通信指令（XML）数据的Passcode不在规定值范围内
    public static final int E_XML_ERR_INVALID_OBJECT_RANGE = 1018;// 通信指令（XML）数据的Object值不在规定范围
    public static final int E_XML_ERR_NO_TICKET_TYPE_IN_TLOG = 1019; // 没有商品列表
    public static final int E_XML_ERR_NO_DEVICEMAP_TYPE_IN_TLOG = 1020; // 没有键盘映射资料
    public static final int E_XML_ERR_NO_VENDORCONTEXT_TYPE_IN_TLOG = 1021; // 没有称管理信息
    public static final int E_XML_ERR_NETWORK_TIMEOUT = 1022; // 网络超时
    public static final int E_XML_ERR_ACCESS_DENIED = 1023; // 操作被拒绝
    public static final int E_XML_ERR_SALES_JOURNAL_PRINT = 1024; // 销售日志打印错误

    /**
     * UTF-8 bytes of the last built command; the same array is handed to every socket of one
     * write.
     */
    private byte[] payload = null; // 发送数据内存
    /**
     * Rebuilt on each write; the entries of getWriteErrorCode follow this list's order, which is
     * the order of the addresses passed to write, minus those addConnection refused.
     */
    private List<ScaleSocket> connections = null; // 多Socket连接
    private CommListener listener = null; // 事件回调指针
    /**
     * Addresses beyond this count are refused with EVT_SCALE_COUNT_IS_FULL.
     */
    private int maxConnections = 8; // 最大连接数
    /**
     * volatile because the check timer's thread clears it while callers read it through
     * isWriteBusy.
     */
    private volatile boolean writeBusy = false; // 写繁忙标志
    /**
     * Error for the whole write; when non-zero it replaces every per-socket code in
     * getWriteErrorCode.
     */
    private int writeErrorCode = 0; // 写数据即发生错误代码
    /**
     * Recreated by each startCheckTimer and set to null when stopped.
     */
    private ScheduledThreadPoolExecutor checkTimer = null; // 定时器

    /**
     * Events go straight to this listener on whatever thread raised them, including pool and timer
     * threads.
     */
    public AOScale(CommListener cl) {
        connections = new ArrayList<>();
        listener = cl;
    }

    /**
     * Wraps the Handler so each event becomes a Message whose what is the event code and whose obj
     * is the info string, so events are handled on the handler's thread instead of on worker
     * threads.
     */
    public AOScale(final Handler handler) {
        connections = new ArrayList<>();
        listener = new CommListener() {
            @Override
            public void onEvent(int event, String yourInfo) {
                Message message = new Message();
                message.what = event;
                message.obj = yourInfo;
                handler.sendMessage(message);
            }
        };
    }

    /*=======================================================
        Name:      getUTF8Bytes
        Purpose:   Convert UTF16 to UTF8 Bytes.
        Arguments: String data to be converted.
        Return:    UTF8 encoded bytes.
        Exception: None
    =======================================================*/
    protected static byte[] getUTF8Bytes(String data){
        // Returns null for null or empty input and when encoding fails; parseResponseCode treats
        // null as an incomplete answer.
        byte[] bits = null;
        if (data == null || data.isEmpty()) {
            return bits;
        }
        try {
            bits = data.getBytes("UTF8");
            return bits;
        } catch(Exception e) {
            e.printStackTrace();
            logDebug(TAG, "getUTF8Bytes(): exception!");
            return bits;
        }
    }

    /*===============================================================
        Name:      isValidIp
        Purpose:   Verify if Hostname's IP is valid.
        Arguments: Hostname passed in.
        Return:    true if valid, false if not.
        Exception: None
    ===============================================================*/
    private boolean isValidIp(String hostname){
        if (hostname == null || hostname.length() < 7 || hostname.length() > 15) {
            return false;
        }

        // Validate IP Address.
        Pattern pattern = Pattern.compile("([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}");
        Matcher m = pattern.matcher(hostname);
        return m.matches();
    }
    /*===============================================================
        Name:      addConnection
        Purpose:   Add connection to the list.
        Arguments: ip address and port
        Return:    true if success, false if failure
        Exception: None
    ===============================================================*/
    private boolean addConnection(String ip, int port){
        // Invalid addresses, ports outside 1-65535 and duplicates are dropped without any event,
        // so such an address has no entry in getWriteErrorCode.
        if (!isValidIp(ip)) {
            return false;
        }

        if (port<=0 || port>65535) {
            return false;
        }

        // This is the only refusal that raises an event, and it sets the write-wide error, so
        // getWriteErrorCode then shows EVT_SCALE_COUNT_IS_FULL for every connection that was
        // added.
        if (connections.size() >= maxConnections) {
            writeErrorCode = EVT_SCALE_COUNT_IS_FULL;
            if (listener != null) {
                listener.onEvent(EVT_SCALE_COUNT_IS_FULL, "writeapi-1");
            }
            return false;
        }

        // A repeated ip and port pair is skipped, so one scale is not sent the command twice.
        for (int i=0; i< connections.size(); i++) {
            if (connections.get(i).getIp().equals(ip) && connections.get(i).getPort() == port) {
                return false;
            }
        }
        ScaleSocket scaleSocket = new ScaleSocket(ip, port);
        // The socket reports its own events straight to this listener.
        scaleSocket.setListener(listener);
        connections.add(scaleSocket);
        return true;
    }

    /*===============================================================
        Name:      clearConnections
        Purpose:   Clear the connetions.
        Arguments: None
        Return:    None
        Exception: None
    ===============================================================*/
    private void clearConnections() {
        // Only drops the references and closes nothing; each socket's task disconnects after its
        // exchange, and cleanup disconnects them explicitly.
        connections.clear();
    }

    /*===============================================================
        Name:      isAllIdle
        Purpose:   Confirm if All ScaleSocket is idle.
        Arguments: None
        Return:    true if all idle, false if any one is busy.
        Exception: None
    ===============================================================*/
    private boolean isAllIdle(){
        // A socket is busy only while its WriteRunnable runs; an empty list counts as all idle.
        for (int i=0; i<connections.size(); i++) {
            if (connections.get(i).isBusy()) {
                return false;
            }
        }
        return true;
    }

    /*===============================================================
        Name:      startCheckTimer
        Purpose:   Start a timer to monitor if all connections
                   finish processing.
        Arguments: None
        Return:    None
        Exception: None
    ===============================================================*/
    private void startCheckTimer(){
        // Stops any earlier timer first, so only one poller runs at a time.
        stopCheckTimer();

        checkTimer = new ScheduledThreadPoolExecutor(1,
                new NamedThreadFactory("CheckWriteEndTimer"));
        // The first check comes after 500 ms, then every 1000 ms. On the first check that finds
        // every socket idle, the task stops its own timer and clears writeBusy before firing the
        // all-done event, so the listener can start the next write from inside that callback.
        checkTimer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (isAllIdle()) {
                    stopCheckTimer();
                    writeBusy = false;
                    if (listener != null) {
                        listener.onEvent(EVT_COMM_WAITE_ALL_END, "writeapi-2"); // 所有等待结束
                    }
                }
            }
        }, 500, 1000, TimeUnit.MILLISECONDS);
    }

    /*===============================================================
        Name:      stopCheckTimer
        Purpose:   Stop Timer.
        Arguments: None
        Return:    None
        Exception: None
    ===============================================================*/
    private void stopCheckTimer() {
        // shutdownNow also interrupts a poll in progress; setting the field to null lets the next
        // startCheckTimer create a fresh executor.
        if (checkTimer != null) {
            checkTimer.shutdownNow();
            checkTimer = null;
        }
    }

    /*===============================================================
        Name:      write
        Purpose:   Send out the command and wait the answer.
        Arguments: 1)multi ip and port.
                   2)datatype.
                   3)json object.
        Return:    None
        Exception: None
        消息以广播形式发送，应答消息写入错误代码，在有
        方法可以读取该错误代码。
    ===============================================================*/
    public void write(List<Pair<String,Integer>> ipaddress, DataType datatype, JSONObject jsonobject){
        // Cleared first, so an early return leaves no bytes from the previous write.
        payload = null;
        // A call during a running write is ignored without any event; callers can check
        // isWriteBusy first.
        if(writeBusy) {
            return;
        }
        // Results of the previous write are discarded here, so getWriteErrorCode must be read
        // before calling write again.
        clearConnections();
        writeErrorCode = 0;
        String xmlData = null;
        try {
            // Converts the JSON to XML text through the builder attached to the DataType; an
            // InvocationTargetException is unwrapped so that the log shows the builder's own
            // exception.
            xmlData = datatype.builder.build(jsonobject);
        } catch (InvocationTargetException e) {
            Throwable targetEx = e.getTargetException();
            logError(TAG, targetEx, targetEx.getMessage());
            writeErrorCode = EVT_PARSE_JSON_EXCEPTION;
            if (listener != null) {
                listener.onEvent(EVT_PARSE_JSON_EXCEPTION, "writeapi-3");
            }
        } catch (Exception e) {
            logError(TAG, e, e.getMessage());
            writeErrorCode = EVT_PARSE_JSON_EXCEPTION;
            if (listener != null) {
                listener.onEvent(EVT_PARSE_JSON_EXCEPTION, "writeapi-4");
            }
        }
        // If build fails, xmlData stays null, nothing is sent, writeBusy stays false and no timer
        // starts.
        if (xmlData != null) {
            try {
                payload = xmlData.getBytes("UTF8");
                // The limit applies to encoded bytes, so text with multi-byte characters reaches
                // it with fewer characters. The return comes before any connection is added and
                // without setting writeBusy, so getWriteErrorCode then returns an empty list.
                if (payload.length > 145000) {
                    writeErrorCode = EVT_COMM_WAITE_DATA_TOOLONG;
                    if (listener != null) {
                        listener.onEvent(EVT_COMM_WAITE_DATA_TOOLONG, "writeapi-5");
                    }
                    return;
                }

                // Addresses are added in order, so once maxConnections is reached the remaining
                // addresses are refused.
                for (Pair<String,Integer> pair : ipaddress) {
                    addConnection(pair.first, pair.second);
                }

                // Each socket runs on its own pool thread; this loop returns without waiting for
                // any answer.
                for (ScaleSocket scaleSocket : connections) {
                    scaleSocket.sendAsync(payload);
                }
            } catch (Throwable e) {
                logError(TAG, e, e.getMessage());
                writeErrorCode = EVT_GENERAL_EXCEPTION;
                if (listener != null) {
                    listener.onEvent(EVT_GENERAL_EXCEPTION, "writeapi-6");
                }
            }
            // Set after the tasks are handed out; the check timer clears it once every socket is
            // idle.
            writeBusy = true;
            startCheckTimer();
        }
    }

    /*******************************************************************************
     *********************************** 公共接口函数 *******************************
     ******************************************************************************/
    public boolean isWriteBusy() {
        // True from the point where write hands out its tasks until the check timer finds all
        // sockets idle or cleanup runs.
        return writeBusy;
    }

    /**
     * Returns one code per connection of the last write, in list order, with 0 for success. A
     * non-zero write-wide code fills every entry. Otherwise each socket's failure code is used,
     * except that EVT_COMM_SCALE_REPORT_ERROR is replaced by the number the scale sent. Example:
     * two sockets, where the first got an OK answer and the second timed out, give [0, 13].
     */
    public List<Integer> getWriteErrorCode() {
        List<Integer> errorList = new ArrayList<>();
        for (int i=0; i<connections.size(); i++) {
            if (writeErrorCode != 0) {
                errorList.add(writeErrorCode);
            } else {
                int err = connections.get(i).getErrorCode();
                if (err > 0) {
                    if (err == EVT_COMM_SCALE_REPORT_ERROR) {
                        errorList.add(connections.get(i).getResponseErrorCode());
                    } else {
                        errorList.add(err);
                    }
                } else {
                    errorList.add(0);
                }
            }
        }
        return errorList;
    }

    /**
     * Stops polling, closes each socket's channel, drops the list and shuts down the worker pool
     * shared by all sockets. getWorkerPool creates the pool again on the next send, so this object
     * can be used for another write afterwards.
     */
    public void cleanup() {
        stopCheckTimer();
        writeBusy = false;
        writeErrorCode = 0;
        for (int i=0; i < connections.size(); i++) {
            connections.get(i).disconnect();
        }
        clearConnections();
        ScaleSocket.shutdownWorkerPool();
    }
}
