/*
 * Carries out one TCP exchange with one scale: open a connection, send the command, read one XML
 * answer and close. sendAsync runs connect, sendAndReceive and disconnect in that order on a
 * static thread pool shared by all sockets, and keeps busy true meanwhile so that AOScale can poll
 * for completion. Progress and failures go to the listener through notifyListener and
 * reportStatus. errorCode, hasError and responseErrorCode keep the outcome for
 * AOScale.getWriteErrorCode. parseResponseCode judges an answer by splitting its text into words
 * and matching them against a fixed sequence of XML names.
 */
package com.mt.rt.aoapi;

import android.os.SystemClock;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static com.mt.rt.aoapi.ScaleLog.logDebug;
import static com.mt.rt.aoapi.ScaleLog.logError;
import static com.mt.rt.aoapi.ScaleLog.logInfo;

public class ScaleSocket {

    private final static String TAG = "d";

    /* ****************************************************************************************
     * XML consts
     **************************************************************************************** */
    private static final int XML_RET_INCOMPLETE = -1;   // 未收到完整的应答
    private static final int XML_RET_UNKNOWN = 0;       // 收到无法识别的请求应答
    private static final int XML_RET_OK = 1;            // 收到正常应答
    private static final int XML_RET_ERROR = 2;         // 收到错误响应

    /**
     * These names are compared with words from parseResponseCode, where angle brackets, quotes,
     * equals signs and line breaks have become spaces, so "</Message>" arrives as the word
     * "/Message".
     */
    private static final String XML_START_HEADER = "Message";
    private static final String XML_END_HEADER = "/Message";
    private static final String XML_ARTS_HEADER = "ARTSCommonHeader";
    private static final String XML_MSG_TYPE = "MessageType";
    private static final String XML_RESPONSE = "Response";
    private static final String XML_RESPONSE_CODE = "ResponseCode";
    private static final String XML_END = "/";
    private static final String XML_REJECT = "Rejected";

    /**
     * selector and channel are created by openChannel and set to null again by disconnect.
     */
    private Selector selector = null;
    private SocketChannel channel = null;
    private boolean connected = false;

    // sendBuffer只用于组织需要发送的指令字节流
    // 网络包大小一般是1500字节，每个网络包用Ethernet，TCP和IP头至少54字节
    // 我们将数据包长度设定1450，留出50字节的余量
    private ByteBuffer sendBuffer = null;
    // receiveBuffer只用于接收数据，每个接收包大小256
    private ByteBuffer receiveBuffer = null;
    private int port = 0;
    private String ip = "";
    /**
     * Set to 1 by reportStatus for any failure event; only resetState clears it, and only the
     * constructor calls resetState. While it is 1, sendAndReceive sends nothing.
     */
    private int hasError = 0;
    /**
     * Last event passed to reportStatus; getErrorCode exposes it only when hasError is 1.
     */
    private int errorCode = 0;
    /**
     * The number a scale puts in a Rejected answer, filled by parseResponseCode.
     */
    private int responseErrorCode = 0;
    /**
     * True only while a WriteRunnable runs; it is set on a pool thread and read from AOScale's
     * timer thread through isBusy.
     */
    private boolean busy = false;

    private long sendStartTime = 0;
    private long sendEndTime = 0;
    private CommListener listener = null;

    /**
     * One pool for every ScaleSocket in the process; getWorkerPool creates it and
     * shutdownWorkerPool drops it.
     */
    private static ThreadPoolExecutor workerPool;

    private boolean isSimulated() {
        return false;
    }

    /* ****************************************************************************************
    *
    *   Private Methods
    *
    **************************************************************************************** */
    protected ScaleSocket(String ipaddr, int portn) {
        ip = ipaddr;
        port = portn;
        // Each read takes at most 256 bytes; the send buffer holds 1500 bytes, but sendData puts
        // at most 1450 into it at a time.
        receiveBuffer = ByteBuffer.allocate(256);
        sendBuffer = ByteBuffer.allocate(1500);
        resetState();
    }

    /**
     * Restores the starting state: not connected, no error codes, not busy, and both buffers
     * empty.
     */
    private void resetState() {
        connected = false;
        receiveBuffer.clear();
        sendBuffer.clear();
        hasError = 0;
        errorCode = 0;
        responseErrorCode = 0;
        busy = false;
    }

    /**
     * Begin, end and send-success are progress events; any other code marks this socket as failed.
     * The code is stored in errorCode either way and passed to the listener with the IP as the
     * info string.
     */
    private void reportStatus(int code) {
        if (code != AOScale.EVT_COMM_TRANSMITION_BEGIN && code != AOScale.EVT_COMM_TRANSMITION_END
                && code != AOScale.EVT_COMM_SENDDATA_SECCESS) {
            hasError = 1;
        }
        errorCode = code;
        notifyListener(errorCode, ip);
    }

    /**
     * Reads one space-separated word from data, starting at offset, into token and stores its
     * length in tokenLen[0]. It returns the offset of the space that ended the word, where the
     * next call continues, or -1 when arguments are bad, only spaces remain, or the word runs into
     * the last byte. A word of maxLen or more is cut to maxLen - 1 bytes, and the next call
     * resumes at the cut character. Example: "  ab cd " gives "ab" and 4, then "cd" and 7, then
     * -1.
     */
    private int nextToken(byte[] data, int offset, byte[] token, byte[] tokenLen, int maxLen) {
        int t = 0;
        if (data == null || data.length <= 0 || offset < 0 || (offset + 1) > data.length) {
            return -1;
        }
        if (token == null || tokenLen == null || maxLen <= 0) {
            return -1;
        }

        token[0] = 0;
        tokenLen[0] = 0;
        while (data[offset] == 32) {
            offset++;
            if (offset + 1 > data.length) {
                return -1;
            }
        }
        while (data[offset] != 32) {
            token[t] = data[offset];
            t++;
            if (t >= maxLen) {
                t--;
                token[t] = 0;
                tokenLen[0] = (byte)t;
                return offset;
            }
            offset++;
            if (offset + 1 > data.length) {
                token[t] = 0;
                tokenLen[0] = (byte)t;
                return -1;
            }
        }
        token[t] = 0;
        tokenLen[0] = (byte)t;
        return offset;
    }

    /**
     * Created on first use. A SynchronousQueue stores no tasks, so each execute needs a free
     * thread: up to 15 tasks run at once, and threads above the core of 10 end after 60 idle
     * seconds.
     */
    protected static ThreadPoolExecutor getWorkerPool() {
        if (workerPool == null) {
            workerPool = new ThreadPoolExecutor(10,
                    15, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                    new NamedThreadFactory("MTAOScaleSocketDrv"));
        }
        return workerPool;
    }


    /**
     * shutdown lets tasks that are already running finish; the next getWorkerPool call builds a
     * new pool.
     */
    protected static void shutdownWorkerPool(){
        if (workerPool != null) {
            workerPool.shutdown();
            workerPool = null;
        }
    }

    /*===============================================================
        Name:      openChannel - Open a tcp socket to server
        Purpose:   Create a client socket and connect to the server.
        Arguments: None.
        Return:    true if connected, false if not.
        Exception: None
    ===============================================================*/
    private boolean openChannel() {
        // An open connection is reused as it is.
        if (connected) {
            return true;
        }
        try {
            selector = Selector.open();
            channel = SocketChannel.open();
            if (channel != null) {
                channel.configureBlocking(false);
                // Registered for reads before connecting, so that receiveAnswer can wait on this
                // selector.
                channel.register(selector, SelectionKey.OP_READ);
                channel.connect(new InetSocketAddress(ip, port));

                // Calls finishConnect up to 15 times with a 200 ms pause after each, about 3
                // seconds in all, before giving up.
                int count = 0;
                while (true) {
                    if (count >= 15
                            || channel.finishConnect()) {
                        break;
                    }
                    Thread.sleep(200);
                    count++;
                }
                if (!channel.isConnected()) {
                    channel.close();
                    selector.close();
                    logInfo(TAG, ip + " initTcpSock() - SocketChannel connected false!");
                    reportStatus(AOScale.EVT_SOCKET_CONNECT_FAILED);  // SocketChannel连接失败
                    return false;
                }
            } else {
                selector.close();
                logInfo(TAG, ip + " initTcpSock() - SocketChannel open failed!");
                reportStatus(AOScale.EVT_SOCKET_OPEN_FAILED);  // 建立连接失败
                return false;
            }
        } catch (Exception e) {
            // A refused connection makes finishConnect throw, so it ends up here with
            // EVT_SOCKET_CONNECT_EXCEPTION; EVT_SOCKET_CONNECT_FAILED covers only the 3-second
            // timeout.
            logError(TAG, e, ip + " initTcpSock(): exception!");
            try {
                closeChannel();
            } catch (Exception ce) {
                // The connection has already failed, and that is what is reported.
            }
            reportStatus(AOScale.EVT_SOCKET_CONNECT_EXCEPTION);  // SocketChannel连接异常
            return false;
        }
        return true;
    }

    /**
     * Closes whatever openChannel managed to create; either field may still be null if opening
     * failed early.
     */
    private void closeChannel() throws IOException {
        if (channel != null) {
            channel.close();
        }
        if (selector != null) {
            selector.close();
        }
    }

    /*===============================================================
        Name:      sendData(多包发送）
        Purpose:   Send data out if socket has been opened.
        Arguments: payload bytes and length.
        Return:    true if sent, false if not.
        Exception: None
    ===============================================================*/
    private boolean sendData(byte[] payload, int length) {

        int index = 0;
        int times = 0;
        int len = 0;
        try {
            sendBuffer.clear();
            // Splits the payload into chunks of at most 1450 bytes; 3000 bytes go out as 1450,
            // 1450 and 100. Each chunk is copied into sendBuffer and flipped, and write is called
            // until the buffer is drained, since a non-blocking write may accept only part of it.
            for (times = 0; times < length; times += len) {
                len = length - times;    // 计算分包大小
                if (len > 1450) {        // sendBuffer不能超过1450个字节
                    len = 1450;
                }
                sendBuffer.put(payload, times, len);
                sendBuffer.flip();
                index = 0;
                while (sendBuffer.hasRemaining()) {        // 发送缓冲区内容
                    if (!isSimulated()) {                // 不是模拟通信，直接使用Socket发送数据
                        int sent = channel.write(sendBuffer);
                        index += sent;
                        // Pauses 20 ms after every write call, so a long payload takes at least 20
                        // ms per chunk.
                        Thread.sleep(20);
                        logInfo(TAG, ip + " mSocket.write()...");
                    } else {                            // 是模拟通信，直接取出sendBuffer的内容
                        byte[] testbuf = new byte[len];
                        sendBuffer.get(testbuf, 0, sendBuffer.limit());
                        index += len;
                    }
                }
                if (index <= 0) {
                    return false;
                }
                sendBuffer.clear();
            }
        } catch (Exception e) {
            logError(TAG, e, ip + " multiSendData(): excepteion!");
            reportStatus(AOScale.EVT_COMM_SENDDATA_EXCEPTION);  //多数据发送　发送数据异常
            return false;
        }
        return true;
    }

    /*===============================================================
        Name:      receiveAnswer
        Purpose:   Check response message from the scale.
        Arguments: None.
        Return:    true if expected response received,
                   false otherwise.
        Exception: None
    ===============================================================*/
    private boolean receiveAnswer() {
        // Waits up to 30 rounds of a 100 ms select, about 3 seconds. The first round in which the
        // channel is readable ends the wait: each ready key gets one read of up to 256 bytes, and
        // the text collected so far is parsed without further reading.
        int count = 0;
        int len = 0;
        StringBuilder answerBuilder = new StringBuilder();
        try {
            Iterator<SelectionKey> iterator;
            SelectionKey selKey;
            receiveBuffer.clear();
            while (true) {
                if (++count > 30) {
                    logInfo(TAG, ip + " rcvAnswer(): 3 seconds total timeout!");
                    reportStatus(AOScale.EVT_COMM_RECVDATA_TIMEOUT);  // 接收数据超时
                    return false;
                }
                if (!isSimulated()) {                        // 使用Socket通信
                    if (selector.select(100) > 0) {        // 保持连接并读入数据
                        receiveBuffer.clear();
                        iterator = selector.selectedKeys().iterator();
                        while (iterator.hasNext()) {
                            selKey = iterator.next();
                            iterator.remove();
                            if (selKey.isReadable()) {
                                // A read that returns 0 or -1 adds nothing, so the text stays
                                // empty or short and parsing reports it as incomplete.
                                len = channel.read(receiveBuffer);
                                if (len > 0) {
                                    receiveBuffer.flip();
                                    answerBuilder.append(new String(receiveBuffer.array(), 0, receiveBuffer.limit(), "UTF-8"));
                                }
                            }
                        }
                    } else {
                        continue;
                    }
                } else {// 模拟通信，使用固定的错误应答
                    answerBuilder.append("<Message>\n");
                    answerBuilder.append("<ARTSCommonHeader MessageType=\"Response\">\n");
                    answerBuilder.append("<Response ResponseCode=\"Rejected\">\n");
                    answerBuilder.append("<BusinessError>\n");
                    answerBuilder.append("<Code>1001</Code>\n");
                    answerBuilder.append("</BusinessError>\n");
                    answerBuilder.append("</Response>\n");
                    answerBuilder.append("</ARTSCommonHeader>\n");
                    answerBuilder.append("</Message>\n");
                }
                break;
            }
        } catch (Exception e) {
            logError(TAG, e, ip + " rcvAnswer(): exception!");
            reportStatus(AOScale.EVT_COMM_RECVDATA_EXCEPTION); // socket通信出现异常
            return false;
        }

        try {
            // Each parse result leads to its own outcome; -1 and any other unlisted value fall to
            // the incomplete branch.
            int responseCode = parseResponseCode(answerBuilder.toString());

            if (responseCode == XML_RET_UNKNOWN) {
                logInfo(TAG, ip + " rcvAnswer(): receive unknown xml response.");
                reportStatus(AOScale.EVT_COMM_RECVDATA_UNKNOWN); // 接收到未知数据
                return false;
            } else if (responseCode == XML_RET_OK) {
                logInfo(TAG, ip + " rcvAnswer(): receive expected xml response.");
                return true;
            } else if (responseCode == XML_RET_ERROR) {
                logInfo(TAG, ip + " rcvAnswer(): write xml data error! code = " + responseErrorCode);
                // parseResponseCode has already stored the scale's number in responseErrorCode,
                // and getWriteErrorCode substitutes it for this event.
                reportStatus(AOScale.EVT_COMM_SCALE_REPORT_ERROR); // 称主板回复错误应答
                return false;
            } else {
                logInfo(TAG, ip + "rcvAnswer():  receive xml not complete.");
                reportStatus(AOScale.EVT_COMM_RECVDATA_UNCOMPLETE); // 接收到非完整数据
                return false;
            }
        } catch (Exception e) {
            logError(TAG, e, ip + " rcvAnswer(): exception!");
            reportStatus(AOScale.EVT_COMM_RECVDATA_EXCEPTION); //  socket通信出现异常
            return false;
        }
    }

    /**
     * Returns INCOMPLETE unless there are at least 6 words, with "Message" first and "/Message"
     * last. When those hold, it returns OK or ERROR if the header words match, and UNKNOWN
     * otherwise. Example: <Message><ARTSCommonHeader MessageType="Response"/></Message> gives
     * Message, ARTSCommonHeader, MessageType, Response, /, /Message, which is OK.
     */
    private int parseResponseCode(String responseString) {
        int ret = XML_RET_INCOMPLETE;
        byte[] msgbuf = AOScale.getUTF8Bytes(responseString);
        int i = 0;
        byte[] word = new byte[40];
        byte[] wordLen = new byte[1];
        List<String> words = new ArrayList<String>();

        if (msgbuf == null)
            return XML_RET_INCOMPLETE;

        if (msgbuf.length <= 0) {
            return XML_RET_INCOMPLETE;
        }
        // Turns XML punctuation and line breaks into spaces (32), so nextToken only has to split
        // on spaces; quoted attribute values become words of their own.
        for (i = 0; i < msgbuf.length; i++) {
            if (msgbuf[i] == '<' || msgbuf[i] == '>' || msgbuf[i] == '\"' ||
                    msgbuf[i] == '=' || msgbuf[i] == '\n' || msgbuf[i] == '\r') {
                msgbuf[i] = 32;
            }
        }
        i = 0;
        // With a 40-byte word buffer each word holds at most 39 bytes, and a longer word is split
        // into two entries.
        while ((i = nextToken(msgbuf, i, word, wordLen, 40)) >= 0) {
            // 结束符
            if (wordLen[0] <= 0) {
                break;
            }
            boolean decoded = true;
            String text = "";
            try {
                text = new String(word, 0, wordLen[0], "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                logDebug(TAG, ip + "  checkResponseXml(): exception!");
                decoded = false;
            }
            if (decoded) {
                words.add(text);
            }
        }

        if ((i = words.size()) < 6) {
            return ret;
        }
        if (!XML_START_HEADER.equals(words.get(0))) {
            return ret;
        }
        if (!XML_END_HEADER.equals(words.get(i - 1))) {
            return ret;
        }

        ret = XML_RET_UNKNOWN;
        if (XML_ARTS_HEADER.equals(words.get(1))) {
            if (XML_MSG_TYPE.equals(words.get(2))) {
                if (XML_RESPONSE.equals(words.get(3))) {
                    if (XML_END.equals(words.get(4))) {
                        ret = XML_RET_OK;
                    } else if (i >= 7 && XML_RESPONSE.equals(words.get(4))) {
                        if (XML_RESPONSE_CODE.equals(words.get(5))) {
                            if (XML_REJECT.equals(words.get(6))) {
                                if (i >= 10) {
                                    ret = XML_RET_ERROR;
                                    // parseInt throws when that word is not a number;
                                    // receiveAnswer catches this and reports
                                    // EVT_COMM_RECVDATA_EXCEPTION.
                                    responseErrorCode = Integer.parseInt(words.get(9));
                                }
                            } else {
                                ret = XML_RET_OK;
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /* ****************************************************************************************
    *
    *   Public Methods
    *
    **************************************************************************************** */
    /*===========================================================
        Name:      connect
        Purpose:   Connect to a server through TCP.
        Arguments: None
        Return:    true if run status is normal.
        Exception: None
    ===========================================================*/
    protected boolean connect() {
        // Reports TRANSMITION_BEGIN first in every case, even when already connected or when
        // opening then fails; on failure openChannel has already reported the cause.
        notifyListener(AOScale.EVT_COMM_TRANSMITION_BEGIN, ip);
        if (!connected) {
            if (isSimulated() || openChannel()) {
                connected = true;
            } else {
                connected = false;
            }
        }
        logInfo(TAG, ip + " connect(): result - " + connected);
        return connected;
    }

    /*===========================================================
        Name:      disconnect
        Purpose:   Close the socket.
        Arguments: None
        Return:    None
        Exception: None
    ===========================================================*/
    protected void disconnect() {
        // Closes only when connected but always reports TRANSMITION_END, so each begin event from
        // WriteRunnable is paired with one end event.
        if (connected) {
            connected = false;
            if (!isSimulated()) {
                try {
                    closeChannel();
                } catch (Exception e) {
                    logError(TAG, e, ip + " disconnect(): exception!");
                    reportStatus(AOScale.EVT_SOCKET_DISCONNECT_EXCEPTION); // 断开连接异常
                } finally {
                    channel = null;
                    selector = null;
                }
            }
        }
        notifyListener(AOScale.EVT_COMM_TRANSMITION_END, ip);
        logInfo(TAG, ip + " disconnect().");
    }

    /*===========================================================
        Name:      sendAndReceive
        Purpose:   Send command out and wait response.
        Arguments: payload bytes and length
        Return:    true if send out and response succeeds false if not.
        Exception: None
    ===========================================================*/
    protected boolean sendAndReceive(byte[] payload, int length) {
        // Returns false without sending when not connected or after an earlier failure; a failed
        // connect has set hasError, so sending is skipped. Otherwise it clears the last codes,
        // sends, waits for the answer, and reports SENDDATA_SECCESS only when the answer parsed as
        // OK. The elapsed time, measured with uptimeMillis, is logged.
        boolean running = true;
        sendStartTime = SystemClock.uptimeMillis();

        if (!connected || hasError == 1) {
            running = false;
        } else {
            errorCode = 0;
            responseErrorCode = 0;
            if (!sendData(payload, length)) {
                logInfo(TAG, ip + " sndCmdAndRcvAns() - multiSendData failed!");
                running = false;
            } else {
                if (!receiveAnswer()) {
                    logInfo(TAG, ip + " sndCmdAndRcvAns() - rcvAnswer failed!");
                    running = false;
                } else {
                    notifyListener(AOScale.EVT_COMM_SENDDATA_SECCESS, ip);
                }
            }
        }
        sendEndTime = SystemClock.uptimeMillis();
        long usetime = sendEndTime - sendStartTime;
        logInfo(TAG, ip + " sndCmdAndRcvAns use time " + usetime +" ms.");

        return running;
    }

    /*===========================================================
        Name:      setListener
        Purpose:   Register internal listener callbacks.
        Arguments: CommListener object.
        Return:    None
        Exception: None
    ===========================================================*/
    protected void setListener(CommListener cl) {
        listener = cl;
    }

    /*===========================================================
        Name:      notifyListener
        Purpose:   Notify the listener with event and caller string
        Arguments: event to notify and caller's ID string
        Return:    None
        Exception: None
    ===========================================================*/
    protected void notifyListener(int event, String caller) {
        if (listener != null) {
            listener.onEvent(event, caller);
        }
    }

    /*===========================================================
        Name:      getErrorCode
        Purpose:   Return error code
        Arguments: None
        Return:    error code
        Exception: None
    ===========================================================*/
    protected int getErrorCode() {
        // 0 unless a failure was recorded, so progress events left in errorCode count as success.
        if (hasError == 1) {
            return errorCode;
        }
        return 0;
    }

    protected int getResponseErrorCode() {
        if (hasError == 1 && errorCode == AOScale.EVT_COMM_SCALE_REPORT_ERROR) {
            return responseErrorCode;
        } else {
            return 0;
        }
    }

    protected String getIp() {
        return ip;
    }

    protected int getPort() {
        return port;
    }

    protected boolean isBusy(){
        return this.busy;
    }

    /**
     * Runs one full exchange on a pool thread; a null or empty payload does nothing and leaves
     * busy false.
     */
    private class WriteRunnable implements Runnable {
        byte[] data = null;
        int length = 0;

        protected WriteRunnable(byte[] payload){
            if (payload != null && payload.length > 0) {
                data = payload;
                length = payload.length;
            } else {
                data = null;
                length = 0;
            }
        }

        public void run(){
            try {
                if (length > 0) {
                    // busy becomes true only once the task is running on a thread, and the finally
                    // clears it even after an exception.
                    ScaleSocket.this.busy = true;
                    connect();
                    sendAndReceive(data, length);
                    // Runs even after a failed send, because sendAndReceive reports failure
                    // through its return value rather than by throwing.
                    disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
                logDebug(TAG, ip + " WriteRunnable.run() - exception!");
                reportStatus(AOScale.EVT_GENERAL_EXCEPTION);
            } finally {
                ScaleSocket.this.busy = false;
            }
        }
    }

    /**
     * Returns at once; the exchange runs later on the shared pool, and execute is refused with
     * RejectedExecutionException when all 15 threads are busy.
     */
    protected void sendAsync(byte[] payload) {
        ThreadPoolExecutor pool = getWorkerPool();
        pool.execute(new WriteRunnable(payload));
    }
}
