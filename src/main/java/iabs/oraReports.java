package iabs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the first column of a result set as Cp1251 text lines ending in CRLF, either to a plain
 * file or into a single-entry zip under fileURL.
 */
public class oraReports {

	/**
	 * Static, so setFileURL changes the directory for every instance, and the value is joined to
	 * file names with no separator added.
	 */
	static String fileURL = "htdocs/ibs/reports/rep/";
    final static String lineBreak = "\r\n";

	public oraReports(){

    }

	/**
	 * Процедура предназначаенная для заполнения поля fileURL
	 * @param newFileURL путь к каталогу, в который будет создан файл
	 */
	public void setFileURL(String newFileURL){
		fileURL = newFileURL;
	}

	/**
	 * Функция предназначаенная для возврата значения поля fileURL
	 * @return - возвращает строку с путём к файлу
	 */

	public String getFileURL(){
		return fileURL;
	}

	/**
	 * Функция saveReport выполняет запрос через переданное соединение
	 * и через OutputStreamWriter записывает результирующий набор в файл.
	 * @param query - строка с запросом
	 * @param repName - имя отчёта
	 * @param conn - соединение с базой данных
	 * @return - возвращает массив: в первом элементе строка с ошибкой либо "null" в случае удачного прохождения.
	 * Вторым элементом является числовое значение, представляющее из себя количество записей успешно записанных в файл.
	 */
	public Object[] saveReport(String query, String repName, Connection conn) {

		Object resObj[] = new Object[2];
		String message = null;
		int count = 0;
		Statement stmt = null;
		OutputStreamWriter repFile = null;

		try {
			// The file is created or truncated before the query runs, so a failed query still
			// leaves an empty or partial file behind.
			repFile = new OutputStreamWriter(new FileOutputStream(fileURL+repName),"Cp1251");
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(query);
			// A hint of 200 rows per round trip.
			rs.setFetchSize(200);
			while (rs.next()) {
			    repFile.write(nvl(rs.getString(1)));
			    repFile.write(lineBreak);
			    count++;
			}

			repFile.close();
			stmt.close();
		} catch (Exception e) {
			message = "Ошибка при формировании файла: "+e.toString();
			try {
				if (stmt != null)
					stmt.close();
				if (repFile != null)
					repFile.close();
            } catch (Exception ee) {
				message += lineBreak + "Ошибка при попытке закрытия ресурсов: " + ee.toString();
			}
		} // catch

		// Concatenating "" turns a null message into the text "null", so success is reported as
		// the string "null", not a null reference.
		resObj[0] = message+"";
		// Lines already written before a failure are still counted.
		resObj[1] = new Integer(count);

		return resObj;

	} // End of function saveReport

	public String saveZipFileFromDisk(String repName) {

		ZipOutputStream zipout = null;
		FileInputStream in = null;
		String message = null;

		try{

			// Reads repName + ".txt" but always stores it in the zip as "report.txt".
			zipout = new ZipOutputStream(new FileOutputStream(fileURL+repName+".zip"));
			in     = new FileInputStream(fileURL+repName+".txt");

			// available() can be 0 for an empty file; the minimum of 1 keeps read from returning 0
			// forever on a zero-length buffer.
			byte[] buffer = new byte[Math.max(in.available(), 1)];

			zipout.putNextEntry(new ZipEntry("report.txt"));
			int len;
			while ((len = in.read(buffer))!= -1) {
				zipout.write(buffer, 0, len);
			}

			in.close();
			zipout.close();

		} catch (Exception e) {
			message = "Ошибка при формировании zip-файла: "+e.toString();
			try {
				if (in != null)
					in.close();
				if (zipout != null)
					zipout.close();
            } catch (Exception ee) {
				message += lineBreak + "Ошибка при попытке закрытия ресурсов zip-файла: " + ee.toString();
			}
		} // catch

		return message;

	}


	/**
	 * Функция saveZipFile записывает результат запроса в отчёт в формате zip.
	 * @param query - строка с запросом
	 * @param repName - имя отчёта
	 * @param rs - готовый результет запроса
	 * @return - строка с ошибкой либо null в случае удачного прохождения.
	 */
	public String saveZipFile(String query, String repName, ResultSet rs) {

		// Same as the four-argument form with the "txt" extension.
		return saveZipFile(query, repName, "txt", rs);

	} // End of function saveZipFile

	/**
	 * Функция saveZipFile записывает результат запроса в отчёт в формате zip.
	 * @param query - строка с запросом
	 * @param repName - имя отчёта
	 * @param repExtension - строка - расширение файла с результатами
	 * @param rs - готовый результет запроса
	 * @return - строка с ошибкой либо null в случае удачного прохождения.
	 */
	public String saveZipFile(String query, String repName, String repExtension, ResultSet rs) {

		ZipOutputStream zipout = null;
		OutputStreamWriter repFile = null;
		String message = null;

		try {
			// The result set is neither closed nor reset here; the caller owns it and it is read
			// forward to its end.
			zipout = new ZipOutputStream(new FileOutputStream(fileURL+repName+".zip"));

			zipout.putNextEntry(new ZipEntry("report."+repExtension));
			repFile = new OutputStreamWriter(zipout,"Cp1251");

			rs.setFetchSize(200);

			while (rs.next()) {
			    repFile.write(nvl(rs.getString(1)));
			    repFile.write(lineBreak);
			}
			// Closing the writer also finishes and closes the zip stream it wraps.
			repFile.close();

		} catch (Exception e) {
			// If the writer was never created, the zip stream stays open.
			message = "Ошибка при формировании zip-файла: "+e.toString();
			try {
				if (repFile != null)
				repFile.close();
            } catch (Exception ee) {
				message += lineBreak + "Ошибка при попытке закрытия ресурсов zip-файла: " + ee.toString();
			}
		} // catch

		return message;

	} // End of function saveZipFile


	/**
	 * Функция nvl возвращает входящую строку если она не null и пустое значение в противном случае
	 * @param in - входящая строка
	 * @return - возвращаемая строка
	 */
	String nvl(String in) {
	    if (in != null)
		return in;
	    else
		return "";
	} // End of function nvl
}
