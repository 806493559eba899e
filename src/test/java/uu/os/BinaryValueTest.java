package uu.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

import uu.os.lang.BinaryValue;
import uu.os.rest.GETMethod;
import uu.os.rest.POSTMethod;
import uu.os.rest.RemoteClient;
import uu.os.uri.URI;

public class BinaryValueTest {

    private static final String URL = Loopback.REST_URL;

    private static BinaryValue value(String name, String data) {

        BinaryValue value = new BinaryValue();
        value.setName(name);
        value.setContentType("text/plain");
        value.setSize(data.length());
        value.setData(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
        return value;
    }

    @Test
    public void uploadGoesAsMultipart() {

        Loopback.handler = Loopback::echo;
        POSTMethod post = RemoteClient.create(URL, "svc").prepare(POSTMethod.class, "upload");
        post.enableMultipart();
        String body = (String) post.execute(value("a.txt", "hello"), Map.class).get("body");
        assertTrue(body.contains("name=\"name\";\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\na.txt\r\n"));
        assertTrue(body.contains("name=\"data\"; filename=\"a.txt\"\r\nContent-Type: application/octet-stream\r\n\r\nhello\r\n"));
    }

    @Test
    public void downloadIsReadAfterExecuteReturned() throws Exception {

        String info = Base64.encodeBase64String("{\"name\":\"c.txt\",\"size\":4}".getBytes());
        Loopback.handler = exchange -> {
            boolean withInfo = exchange.getRequestURI().getPath().endsWith("info");
            exchange.getResponseHeaders().set(withInfo ? "uu_os_binary_data_info" : "Content-Disposition",
                    withInfo ? info : "attachment; filename=\"b.txt\"; size=4");
            Loopback.answer(exchange, 200, "application/octet-stream", "data".getBytes());
        };
        for (String method : new String[] { "plain", "info" }) {
            GETMethod get = RemoteClient.create(URL, "svc").prepare(GETMethod.class, method);
            get.enableStreaming();
            BinaryValue value = get.execute(BinaryValue.class);
            assertEquals(method.equals("info") ? "c.txt" : "b.txt", value.getName());
            assertEquals(4, value.getSize());
            assertEquals("data", IOUtils.toString(value.getData(), StandardCharsets.UTF_8));
            value.getData().close();
        }
    }

    public static class Document {

        public URI uri;

        public BinaryValue file;
    }

    @Test
    public void binaryValueAndUriGoInsideJson() throws Exception {

        Loopback.handler = exchange -> Loopback.answer(exchange, 200, "application/json", IOUtils.toByteArray(exchange.getRequestBody()));
        Document document = new Document();
        document.uri = URI.create("ues:T:DOC");
        document.file = value("d.txt", "inside");
        Document back = RemoteClient.create(URL, "svc").prepare(POSTMethod.class, "mirror").execute(document, Document.class);
        assertEquals(document.uri, back.uri);
        assertEquals("d.txt text/plain 6", back.file.getName() + " " + back.file.getContentType() + " " + back.file.getSize());
        assertEquals("inside", IOUtils.toString(back.file.getData(), StandardCharsets.UTF_8));
    }
}
