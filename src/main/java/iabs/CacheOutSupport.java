package iabs;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.jsp.JspWriter;

/**
 *  Позволяет управлять кэшированием для JspWriter
 *
 */
public class CacheOutSupport {

    private boolean isApache = false;
    private JspWriter oldOut = null;
    private JspWriter out = null;

    /**
     * Для инициализации вместо
     * JspWriter out = pageContext.getOut();
     * следует использовать строки
     * CacheServer cache = (CacheServer)request.getSession().getAttribute("cacheServer");
     * iabs.CacheOutSupport fo = new iabs.CacheOutSupport(pageContext.getOut(), cache, null);
     * JspWriter out = fo.getOut();
     *
     * Затем в конце страницы нужно добавить строку fo.restoreOut();
     *
     * А все вызовы методов out.print* и пр. выполнять через fo.getOut()
     *
     */
    public CacheOutSupport(JspWriter out, Hashtable cache, String pageName) throws Exception {
        this.out = out;
        this.oldOut = out;
        // Caching is wired in only for the Oracle JSP writer; otherwise getOut returns the page
        // writer unchanged and every block and cache call is a no-op.
        isApache = isOracleApache(out);

        if(!isApache)
            return;
        // Loaded by name so the cache writer is only needed when the Oracle writer is detected;
        // any load or cast failure propagates out of the constructor.
        Class clazz = Class.forName("iabs.JspCacheWriter");
        IABSJspCacheWriter jspwriter = (IABSJspCacheWriter)clazz.newInstance();
        this.out = jspwriter.initWriter(oldOut, cache, pageName);
    }

    private IABSJspCacheWriter getCacheWriter() {
        return (IABSJspCacheWriter)out;
    }

    /**
     * Guards every delegating call, so the methods below do nothing when out is the plain page
     * writer.
     */
    private boolean isCacheWriter() {
        if(out == null || !(out instanceof IABSJspCacheWriter))
            return false;
        return true;
    }


    /**
     * Устанавливает признак того, что последняя выведенная в поток строка является одной из "cacheable"-строк
     * Эта строка сохранится в кэше, даже если до этого была вставка, не попавшая в кэш.
     * @throws IOException
     */
    public void blockClose() throws IOException {
        if(isCacheWriter()) getCacheWriter().blockClose();
    }

    /**
     * Устанавливает признак того, что очередная строка является "cacheable". Эта строка не попадет в буфер
     * в случае, если поток находится внутри вставки (между blockOpen(false) и blockClose()).
     * @throws IOException
     */
    public void blockOpen() throws IOException {
        if(isCacheWriter()) getCacheWriter().blockOpen();
    }

    /**
     * Устанавливает признак того, что очередная строка не является "cacheable". Эта строка будет пропущена
     * и не попадет в буфер.
     * Если это вставка внутри уже существующей "cacheable"-строки, то передавай параметр false
     * @throws IOException
     */
    public void blockOpen(boolean on) throws IOException {
        if(isCacheWriter()) getCacheWriter().blockOpen(on);
    }


    public JspWriter getOut() {
        return out;
    }

    public JspWriter getOldOut() {
        return oldOut;
    }

    public boolean isCacheEnabled() {
        if(isCacheWriter() && getCacheWriter().isCacheEnabled())
            return true;
        return false;
    }

    public void setCacheEnabled(boolean val) {
        if(isCacheWriter()) getCacheWriter().setCacheEnabled(val);
    }

    public void setName(String name) throws IOException {
        if(isCacheWriter()) getCacheWriter().setName(name);
    }

    /**
     * Prints the error into the page and then rethrows, so the caller still sees the exception.
     */
    public void handleException(Exception e) throws Exception  {
        out.println("<pre>");
        out.println();
        out.println("Ошибка выполнения:");
        out.println(e.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        out.println("</pre>");
        throw e;
    }

    /**
     * With no writer, falls back to looking for an Apache directory in the class path; otherwise
     * matches the writer class or its direct superclass by name suffix.
     */
    private boolean isOracleApache(JspWriter out) {
        if(out == null) {
            String classpath = System.getProperty("java.class.path");
            if(classpath == null)
                return false;
            if(classpath.indexOf("/Apache/") < 0 && classpath.indexOf("\\Apache\\") < 0)
                return false;
            return true;
        }

        Class c = out.getClass();
        if(!c.getName().endsWith(".OracleJspWriter") && !c.getSuperclass().getName().endsWith(".OracleJspWriter"))
            return false;
        return true;
    }

    public boolean isOracleApache() {
        return isApache;
    }

    /**
     * Closing with restore2old ends the cache writer; otherwise it is asked to restore itself.
     * Failures are swallowed so out is always reset to the original writer.
     */
    public JspWriter restoreOut(boolean restore2old) {
        if(isApache && isCacheWriter()) {
            try {
                if(restore2old) out.close();
                else getCacheWriter().restoreOut();
            } catch (Exception e) {
            }
            out = oldOut;
        }
        return oldOut;
    }

    public JspWriter restoreOut() {
        return restoreOut(true);
    }


}
