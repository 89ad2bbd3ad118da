/*
 * Asks a remote license service over HTTPS whether a registration key may be issued to a host, and
 * wraps the answer in a Response. The static block runs once on class load and installs a TLS
 * socket factory as the default for every HttpsURLConnection in the process. getAuth sends the
 * host id and key as URL-encoded query parameters. On HTTP 200 it reads the code and license text
 * from the first license element of the XML reply.
 */
package melvotra.util;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import melvotra.Intl;

public class OnlineLicenseReq {

	static {
		try {
			SSLContext sc = SSLContext.getInstance("TLS");

			// use the platform's default trust managers
			sc.init(null, null, null);

			SSLSocketFactory ssf = sc.getSocketFactory();
			HttpsURLConnection.setDefaultSSLSocketFactory(ssf);

		} catch (Throwable e) {
			for (Throwable t = e; t != null; t = t.getCause()) {
				t.printStackTrace();
			}
		}
	}

	public static Response getAuth(String regKey, String hostid) throws IOException, ParserConfigurationException, SAXException {
		String strUrl = String.format(
				"https://www.license-server.example/auth.php?hostid=%s&key=%s",
				URLEncoder.encode(String.valueOf(hostid), "UTF-8"),
				URLEncoder.encode(String.valueOf(regKey), "UTF-8"));
		URL url = new URL(strUrl);
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		int httpCode = conn.getResponseCode();
		
		Response resp = new Response();
		if (httpCode == 200) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// External entities and external DTD loading are switched off, so parsing the reply
			// does not make the parser read other files or URLs.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document xmldoc = db.parse(conn.getInputStream());
			Node licNode = xmldoc.getElementsByTagName("license").item(0);
			// The status code is taken from the element's first attribute, whatever its name, and
			// the trimmed element text becomes the license.
			resp.err = Integer.parseInt(licNode.getAttributes().item(0).getTextContent());
			resp.license = licNode.getTextContent().trim();
			
		} else {
			// A non-200 reply stores the HTTP status itself as the error code; e.g. 404 is
			// reported by getErrorString as an unknown error.
			resp.err = httpCode;
			resp.license = null;
		}
		return resp;
	}

	public static class Response {
		public int err;
		public String license;

		public boolean isError() {
			if (err != 0)
				return true;
			return false;
		}

		public String getLicenseString() {
			return license;
		}

		public String getErrorString() {
			String status;
			switch (err){
			case 0: status = String.format(Intl.__("[%d] Success"), err);break;
			case 1: status = String.format(Intl.__("[%d] Registration key not found."), err);break;
			case 10: status = String.format(Intl.__("[%d] This key has been issued to another host."), err);break;
			case 11: status = String.format(Intl.__("[%d] Database Error - Unable to add \"issued\" record."), err);break;
			case 12: status = String.format(Intl.__("[%d] Floating license must be installed manually."), err);break;
			case -10: status = String.format(Intl.__("[%d] Connection timed out"), err);break;
			// For -1 the license field carries the message text instead of a license.
			case -1: status = String.format("[%d] %s", err, license);break;
			default: status = String.format(Intl.__("[%d] Unknown Error"), err);
			}
			return status;
		}
	}
}
