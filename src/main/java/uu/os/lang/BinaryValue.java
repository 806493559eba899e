package uu.os.lang;

import java.io.InputStream;

/**
 * Binary data with its name, content type, encoding and size.
 */
public class BinaryValue {

    private String name;

    private String contentType;

    private String encoding;

    private long size;

    private InputStream data;

    public String getName() {

        return name;
    }

    public void setName(String name) {

        this.name = name;
    }

    public String getContentType() {

        return contentType;
    }

    public void setContentType(String contentType) {

        this.contentType = contentType;
    }

    public String getEncoding() {

        return encoding;
    }

    public void setEncoding(String encoding) {

        this.encoding = encoding;
    }

    public long getSize() {

        return size;
    }

    public void setSize(long size) {

        this.size = size;
    }

    public InputStream getData() {

        return data;
    }

    public void setData(InputStream data) {

        this.data = data;
    }

    /**
     * @return true when the value is sent under the fileName and dataHandler names instead of name
     *         and data; subclasses that need it override this
     */
    public boolean shouldSerializeAsStreamHandler() {

        return false;
    }
}
