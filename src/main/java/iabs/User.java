/*
 * Holds a signed-in user's codes and names for user, filial, header and local unit, a language
 * index, a context path and a synchronized map of session values. After lockParameters, every code
 * and name setter throws, while setLanguageIndex, setContextPath and the value map stay writable.
 */
package iabs;

import java.util.Hashtable;

import uz.fido_biznes.cms.Util;

public class User implements uz.fido_biznes.cms.User
{

  private String userCode;
  private String userName;

  private String filialCode;
  private String filialName;

  private String headerCode;
  private String headerName;

  private String localCode;
  private String localName;

  /**
   * Set only by lockParameters and never cleared, so locking lasts for the object's lifetime.
   */
  private boolean parametersLocked;

  private int languageIndex;

  /**
   * A Hashtable rejects null keys and values with NullPointerException, so putValue, getValue,
   * hasValue and removeValue all need non-null keys.
   */
  private Hashtable params = new Hashtable();
  private String contextPath;

  /**
   * Leaves every code and name null. The only way to fill them is through setters called before
   * lockParameters.
   */
  public User()
  {
    this.userCode = null;
    this.languageIndex = -1;
    this.parametersLocked = false;
  }

  /**
   * The values are stored without checks, and parametersLocked keeps its default of false.
   */
  public User(String user_code, String user_name,
              String local_code, String local_name,
              String filial_code, String filial_name,
              String header_code, String header_name,
              String rank_card_code, String rank_card_name,
              String operday, int lang_index
              )
  {
    this.userCode = user_code;
    this.userName = user_name;

    this.localCode = local_code;
    this.localName = local_name;

    this.filialCode = filial_code;
    this.filialName = filial_name;

    this.headerCode = header_code;
    this.headerName = header_name;

    this.languageIndex = lang_index;

  }

  public int getLanguageIndex() {
    return languageIndex;
  }

  public void setLanguageIndex(int languageIndex) {
    this.languageIndex = languageIndex;
  }


  public String getFilialCode() {
    return filialCode;
  }

  public void setFilialCode(String filialCode) {
    checkParam();
    this.filialCode = filialCode;
  }

  public String getFilialName() {
    return filialName;
  }

  public void setFilialName(String filialName) {
    checkParam();
    this.filialName = filialName;
  }

  public String getHeaderCode() {
    return headerCode;
  }

  public void setHeaderCode(String headerCode) {
    checkParam();
    this.headerCode = headerCode;
  }

  public String getHeaderName() {
    return headerName;
  }

  public void setHeaderName(String headerName) {
    checkParam();
    this.headerName = headerName;
  }

  public String getLocalCode() {
    return localCode;
  }

  public void setLocalCode(String localCode) {
    checkParam();
    this.localCode = localCode;
  }

  public String getLocalName() {
    return localName;
  }

  public void setLocalName(String localName) {
    checkParam();
    this.localName = localName;
  }

  public String getUserCode() {
    return userCode;
  }

  public void setUserCode(String userCode) {
    checkParam();
    this.userCode = userCode;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    checkParam();
    this.userName = userName;
  }

  /**
   * Throws NullPointerException when filialCode is null, for example straight after the
   * no-argument constructor. If both codes are "01", it returns true.
   */
  public boolean isHeaderBank() {
    return this.filialCode.equals(headerCode);
  }

  public void lockParameters(){
    this.parametersLocked = true;
  }

  /**
   * Called before each assignment, so a locked object keeps its old value when the exception is
   * thrown.
   */
  private void checkParam(){
    if ( this.parametersLocked ) throw new RuntimeException("Can not update parameter.");
  }

  /**
   * Returns the value previously mapped to the key, or null if there was none.
   */
  public synchronized Object putValue( Object key, Object ob ) {
    return params.put(key, ob);
  }
  public synchronized Object getValue( Object key ) {
    return params.get(key);
  }
  public synchronized boolean hasValue( Object key ) {
    return params.containsKey(key);
  }
  public synchronized Object removeValue( Object key ) {
    return params.remove(key);
  }

  public String getContextPath(){
    return Util.nvl(contextPath, "");
  }

  /**
   * Builds a JavaScript snippet that shows an alert and then points the window returned by
   * top._t() to /ibs/index.jsp.
   */
  public String getSessionOutScript(){
    // "\\n" keeps the line breaks as JavaScript escapes inside the alert literal
    String message = "Время жизни вашей сессии истекло!\\n"+
                     "Извините за неудобства.\\n"+
                     "Пожалуйста, войдите в систему заново...";
    return "alert('"+message+"');top._t().location='/ibs/index.jsp';";
  }

  public void setContextPath(String contextPath) {
    this.contextPath = contextPath;
  }
}
