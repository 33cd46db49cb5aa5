package iabs;

import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Hashtable;

import oracle.jdbc.driver.OracleConnection;
import oracle.jdbc.driver.OracleDriver;

public class ChatClient implements Runnable, AnyConnection {

    static final int DEF_CHECK_INTERVAL = 60;   // (sec) интервал проверки на новые сообщения
    static final int MAX_CHECK_INTERVAL = 86400; // (sec) макс. интервал проверки на сообщения = 1 день
    static final int MIN_CHECK_INTERVAL = 1; // (sec) мин. интервал проверки на сообщения = 1 сек

    static final int DEF_IDLE_TIMEOUT = 1200;   // (sec) интервал для поток закрытия, если нет акессов
    static final int MAX_IDLE_TIMEOUT = 86400; // (sec) макс. интервал для исчезновения потока = 1 день
    static final int MIN_IDLE_TIMEOUT = 60; 	// (sec) мин. интервал для исчезновения потока = 1 мин


    /**
     * Shared by all instances: only one listener thread runs per class loader.
     */
    private static int checkInterval = DEF_CHECK_INTERVAL; // (sec) действительный интервал проверки на сообщения
    private static int idleTimeOut = DEF_IDLE_TIMEOUT; // (sec) действительный интервал исчезновение потока при отсутствии обращений к нему


    private OracleConnection connection	= null;
    private CallableStatement cs = null;

    private static boolean doRefresh = false; // принудительно проверить на сообщения
    private static boolean executing = false; // поток выполняется
    private static volatile boolean isThreadStopped = true; // признак остановки потока
    private static Thread m_MultiTask = null; // поток слушателя

    // список работников, для которых есть сообщение
    private static Hashtable empList = new Hashtable();

    // список состояний дней по каждому МФО
    private static Hashtable dayStates = new Hashtable();

    // дополнительная информация (поля через разделитель)
    private static String addInfo = "";

    private static String filialList = ""; // список МФО, работники которых нами мониторяться на новые сообщения
    private static String headerMFO = "";  // МФО головного филиала (первое в списке состояний дней)

    private static Date lastDate = new Date(); // для определения простоя ...
    private static String userName;
    private static String userPassword;
    private static String url;
    private static String errorText = ""; // текст последней ошибки

    private void execute() {
        if (m_MultiTask == null || !m_MultiTask.isAlive() ) {
            m_MultiTask = new Thread( this );
            isThreadStopped = false;
            executing = true;
            m_MultiTask.start();
        }
    }

    /**
     * Polls every millisecond so refresh() can cut the wait short; clearing doRefresh first means
     * only a refresh during this wait counts.
     */
    private static void delay(int delayMsecs) throws Exception {
        doRefresh = false;
        long timeStart = System.currentTimeMillis();
        while (!doRefresh && (System.currentTimeMillis() - timeStart) <= delayMsecs) {
            Thread.sleep(1);
        }
    }

    /**
     * Loop ends on stop(), a failed connection, a query error or idle timeout; resources are
     * closed and executing cleared only after the loop.
     */
    public void run() {
        setAccessTime();
        while ( !isThreadStopped ) {
            if ( isConnected() ) {
                try {
                    putMessages(); // проверка на сообщения
                    delay(checkInterval*1000);
                }
                catch (Exception e) {
                    isThreadStopped = true; // если ошибка - то выходим
                    setError("run(), putMessages()", e.toString() );
                }
            }
            else {
                isThreadStopped = true; //если не соединен - то выходим
            }

            // Если таймаут простоя - отключиться (quit)
            if ( (new Date().getTime() - lastDate.getTime()) > idleTimeOut*1000 )
                isThreadStopped = true;
        }

        closeAll();
        executing = false;
    }

	/** Разобрать список состояний дней по МФО.
	 *  @param  archDays    Что-то вроде "Y<mfo1>@N<mfo2>@...@"
	  *                      где первая буква - состояние дня (Y/N),
	  *                      а далее до '@' - МФО.
	  */
	private static void parseDayStateList(String archDays) {
		// The map is cleared and rebuilt under its lock, so readers never see a half-parsed list.
		// For "Y100@N200@", 100 maps to Y, 200 to N and headerMFO becomes 100.
		synchronized (dayStates) {
			int pos, posEnd, ln;
			dayStates.clear();
			if (archDays == null || archDays.length() <= 0)
				return;
			ln  = archDays.length();
			pos = 0;
			while ( (posEnd = archDays.indexOf('@', pos)) >= 0) {
				String dayState = archDays.substring(pos, pos + 1);
				String mfo = archDays.substring(pos + 1, posEnd);
				dayStates.put(mfo, dayState);
				if (pos == 0)
					headerMFO = mfo;  // первое - это головное МФО
				pos = posEnd + 1;
				// Ends parsing after a trailing '@'; text after the last '@' is ignored.
				if (pos >= ln)
					break;
			}
		}
	}

    /** Разобрать список получателей сообщений.
     *  @param  receivers   Что-то вроде "<tabnumber1>@<tabnumber2>@...@<tabnumberN>@"
     */
    private static void parseReceivers(String receivers) {
        // Each token before an '@' becomes a receiver key; the previous list is replaced entirely.
        synchronized ( empList ) {
            int pos, posEnd, ln;
            empList.clear();
            if ( receivers == null || receivers.length() <= 0 ) return;
            ln = receivers.length();
            pos = 0;
            while( (posEnd = receivers.indexOf('@', pos)) >= 0 ) {
                String tn = receivers.substring(pos, posEnd);

                empList.put(tn, "Y"); // "Y" условно

                pos = posEnd+1;
                if ( pos >= ln ) break;
            }
        }
    }

    private void putMessages() {
        try {
            // The statement is shared, so setting the input, executing and reading the outputs are
            // done under one lock.
            synchronized(this){
                String filials=getFilialList();
                cs.setString(1, filials);
                cs.execute();
                parseReceivers(cs.getString(2));
                parseDayStateList(cs.getString(3));
                // Locks on the class, as the String fields it guards are replaced on assignment.
                synchronized ( ChatClient.class ) {
                    addInfo = cs.getString(4);
                }
            }
        }
        catch(Exception e) {
            isThreadStopped = true; // если ошибка - то выходим
            setError("putMessages()", e.toString());
        }
    }

    /**
     * Reuses a live connection and statement; otherwise connects and prepares the call with three
     * VARCHAR outputs and the filial list as input 1.
     */
    private boolean isConnected() {
        try {
            if( (connection != null) && (cs != null) ) {
                if ( !connection.isClosed() )
                    return true;
            }
            if(getConnection() == null)
                return false;

            String sql = "begin Chat_Mes.Get_Receivers(?,?,?,?); end;";
            cs = connection.prepareCall(sql);
            cs.registerOutParameter(2, Types.VARCHAR);
            cs.registerOutParameter(3, Types.VARCHAR);
            cs.registerOutParameter(4, Types.VARCHAR);
            return true;
        }
        catch(Exception e) {
            setError("isConnected()", e.toString());
        }
        return false;
    }

    private void closeAll() {
        try {
            try { if ( cs != null ) cs.close(); }
            finally { if ( connection != null ) { if ( !connection.isClosed() ) connection.close(); } }
        }
        catch(Exception e) {
            setError("closeAll()", e.toString() );
        }
        finally {
            // Only the connection is nulled; cs keeps the closed statement, so isConnected
            // rebuilds it only after a reconnect check.
            connection = null;
        }
    }



    private void setError(String method, String errtext) {
        synchronized(ChatClient.class){
            errorText = "Ошибка при вызове метода " + method + ": " + errtext;
        }
    }


// =============================
//             Пуб. методы
// =============================


    /**
     * Запустить поток слушателя
     */
    public void start() {
        synchronized(this){
            // executing is set by the starter thread and cleared only when run finishes,
            // preventing a second listener from starting.
            if(!executing) {
                execute();
            }
        }
    }

	/**
	 * Остановить поток слушателя
	 */
	public void stop() {
		synchronized(this){
			isThreadStopped = true;
		}
	}

	/**
	 * Проверить присоединение к БД
	 */
	public boolean connected() {
	    try {
	        return ( (connection != null) && !connection.isClosed() );
	    } catch (Exception e) {
	    	setError("connected()", e.toString());
	    }
	    return false;
	}

    /**
     * Работает ли поток ?
     */
    public boolean isExecuting() {
        return executing;
    }


// =============================
//      Статические методы
// =============================

    public static boolean hasExecuting() {
        return executing;
    }

    /**
     * Получить состояние дня по МФО
     * @param mfo
     * @return "" - нет информации по МФО, "Y" - режим дня включен, "N" - выключен
    */
    public static String getDayState(String mfo) {
        if (mfo == null) return "";

        // убедимся, что мы заинтересованы в этом мфо
        addFilial(mfo);

        synchronized(dayStates){
            String dayState = (String)dayStates.get(mfo);
            return ( dayState == null ? "" : dayState );
        }
	}

    /**
     * Получить состояние дня по МФО в виде наименования
     * @param mfo
     * @return "Открыт", "Закрыт", ""
     */
	public static String getDayStateName(String mfo) {
		String dayState = getDayState(mfo);
		if ("Y".equalsIgnoreCase(dayState)) return "Открыт";
		if ("N".equalsIgnoreCase(dayState)) return "Закрыт";
		return ""; // нет сведений
	}

    /** Включить проверку состояния дня по МФО.
    * Если проверка по этому мфо уже включена, то переустановить таймаут.
    */
    public static void addFilial(String mfo) {
        setAccessTime();
        if (mfo == null || mfo.length() == 0)
            return;
        synchronized(ChatClient.class){
            if ( "".equals(filialList) )
                filialList = mfo;
            else
            {
                // Substring match: an MFO contained in one already listed is not added.
                if (filialList.indexOf(mfo) < 0)
                    filialList += '@' + mfo;
            }
        }
    }



    /**
     * Проверка на открытие дня по МФО
     * @param mfo
     * @return true - день открыт, false - день закрыт или нельзя определить
    */
	public static boolean isDayOpen (String mfo) {
		return "Y".equalsIgnoreCase(getDayState(mfo));
	}

    public static String getFilialList() {
        synchronized(ChatClient.class)  {
            return filialList;
        }
    }

    public static Date getLastDate() {
        synchronized(lastDate)  {
            return lastDate;
        }
    }


    /**
     * Получить последнюю ошибку
     */
    public static String getLastError () {
        // Returns and clears the message, so each error is reported once.
        synchronized(ChatClient.class) {
            String s = errorText;
            errorText = "";
            return s;
        }
    }

    public static String getErrorText() {
        synchronized(ChatClient.class) {
            return errorText;
        }
    }

    public static String getAddInfo() {
        synchronized(ChatClient.class) {
            return addInfo;
        }
    }

    /**
     * Returns field pos of addInfo split by delim, cut to maxLen characters. Example: "a;bcd;e",
     * pos 1, ';', maxLen 2 gives "bc"; a missing field gives "".
     */
    public static String getAddInfo(int pos, char delim, int maxLen) {
        synchronized ( ChatClient.class ) {
            String addi = addInfo;
            if (addi == null || addi.length() == 0) return "";
            int start = 0, i;
            for(i = 0; i < pos; i++) {
                start = addi.indexOf(delim, start);
                if( start < 0) return "";
                start++;
            }
            int end = addi.indexOf(delim, start);

            if(end < 0) end = addi.length();
            if ((end - start) < maxLen) return addi.substring(start, end);
            else return addi.substring(start, start+maxLen);
        }
    }

    public static String getEmpList() {
        synchronized ( empList ) {
            return empList.toString();
        }
    }

    public static String getDayStates() {
        synchronized ( dayStates ) {
            return dayStates.toString();
        }
    }

    /**
     * Взведен ли флаг об ошибке ?
     */
    public static boolean hasError() {
        synchronized(ChatClient.class) {
            return ( errorText != null && !"".equals(errorText) );
        }
    }

    public static boolean hasMessage(String tn) {
        setAccessTime();
        synchronized(empList){
            return ( tn != null && empList.get(tn) != null );
        }
    }

    /**
     * Проверить на сообщения немедленно
     */
    public static void refresh() {
        doRefresh = true;
    }

    public static void removeReceiver(String tn) {
        setAccessTime();
        synchronized(empList){
            if(tn != null)
            	empList.remove(tn);
        }
    }

    public static void putReceiver(String tn) {
        setAccessTime();
        synchronized(empList){
            if(tn != null)
            	empList.put(tn, "Y");
        }
    }


    //  Изменение настроек

    /**
     * Вызывать при каждом обращении к слушателю
     */
    private static void setAccessTime() {
        synchronized ( lastDate ) {
            lastDate = new Date();
        }
    }

    /**
     * Установить интервал проверки на новые сообщения
     * @param interval интервал в секундах
     */
    public static void setCheckInterval(int interval) {
        // Clamped to 1..86400 seconds; for example 0 becomes 1 and 100000 becomes 86400.
        if (interval < MIN_CHECK_INTERVAL) {
            checkInterval = MIN_CHECK_INTERVAL;
        }
        else {
            if ( interval > MAX_CHECK_INTERVAL ) {
                checkInterval = MAX_CHECK_INTERVAL;
            }
            else {
                checkInterval = interval;
            }
        }
    }

    public static void setIdleTimeOut(int interval) {
        // Clamped to 60..86400 seconds, so the thread survives at least a minute of inactivity.
        if (interval < MIN_IDLE_TIMEOUT) {
            idleTimeOut = MIN_IDLE_TIMEOUT;
        }
        else {
            if ( interval > MAX_IDLE_TIMEOUT ) {
                idleTimeOut = MAX_IDLE_TIMEOUT;
            }
            else {
                idleTimeOut = interval;
            }
        }
    }


    /**
     * Получить значения переменных класса
     */
    public static String getProperties() {

        return "userName        = " + userName + '\n' +
               "url             = " + url + '\n' +
               "checkInterval   = " + checkInterval + '\n' +
               "idleTimeOut     = " + idleTimeOut + '\n' +
               "lastDate        = " + getLastDate() + '\n' +
               "executing       = " + executing + '\n' +
               "isThreadStopped = " + isThreadStopped + '\n' +
               "filialList      = " + getFilialList() + '\n' +
               "dayStates       = " + getDayStates() + '\n' +
               "employeeList    = " + getEmpList() + '\n' +
               "lastErrorText   = " + getErrorText();
    }

    public String getPropertiesRunning() {
        synchronized(this){
            return getProperties() + '\n' +
                   "isConnected     = " + connected();
        }
    }

    /**
     * Writes the static field, so the setting applies to every instance.
     */
    public void setUserName(String useName) {
        this.userName = useName;
    }

    public void setUserPassword(String usePassword) {
        this.userPassword = usePassword;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    private OracleConnection getConnection() throws SQLException {
        if(connection != null && !connection.isClosed()) return connection;
        return initConnection();
    }

    /**
     * On failure the error is recorded and the previous connection value, possibly null, is
     * returned.
     */
    public OracleConnection initConnection () {
        try {
            DriverManager.registerDriver (new OracleDriver());
            connection = (OracleConnection)DriverManager.getConnection (url, userName, userPassword);
        } catch (SQLException e) {
            setError("putMessages()", e.toString() );
        }
        return connection;
    }

    /**
     * Only stores settings; the connection is opened lazily by the listener thread.
     */
    public void initConnection (String userName, String userPassword, String Instance) throws Exception{
        this.setUrl( Instance);
        this.setUserName( userName);
        this.setUserPassword( userPassword);
    }
}
