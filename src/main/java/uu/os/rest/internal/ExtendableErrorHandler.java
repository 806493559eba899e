/*
 * Spring RestTemplate error handler that turns an error response into an ErrorResponse and hands
 * it to a CustomErrorHandler chosen by the response's error code. init, run once after injection,
 * sorts the injected handlers into a code-keyed map plus one wildcard default and builds the
 * ObjectMapper. handleError reads the body, parses it when it is well-formed JSON or otherwise
 * builds a response holding only the status text, upper-cases the code, stamps the HTTP status and
 * dispatches.
 */
package uu.os.rest.internal;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.client.DefaultResponseErrorHandler;

import uu.os.rest.ErrorResponse;
import uu.os.rest.ErrorResponse.ErrorMessage;
import uu.os.rest.marshalling.ObjectMapperFactory;
import uu.os.rest.spi.CustomErrorHandler;

@Component("uu-os-rest-ExtendableErrorHandler")
public class ExtendableErrorHandler extends DefaultResponseErrorHandler {

    @Inject
    private List<CustomErrorHandler> availableHandlers;

    @Inject
    private ObjectMapperFactory omf;

    /**
     * Taken from a handler whose supported codes are exactly the single "*"; if several qualify,
     * the last one in injection order wins.
     */
    private CustomErrorHandler defaultHandler;

    /**
     * Keys are upper-cased, matching the upper-casing of incoming codes in handleError, so code
     * lookup ignores case.
     */
    private Map<String, CustomErrorHandler> customHandlers;

    private ObjectMapper om;

    private Logger log = LoggerFactory.getLogger(this.getClass());


    @PostConstruct
    public void init() {

        customHandlers = new HashMap<String, CustomErrorHandler>();
        for (CustomErrorHandler handler : availableHandlers) {
            String[] errCodes = handler.getSupportedErrorCodes();
            // A "*" listed together with other codes does not make a default; it is registered as
            // a literal code.
            if (errCodes.length == 1 && errCodes[0].equals("*")) {
                defaultHandler = handler;
            } else {
                for (String errCode : errCodes) {
                    // A code listed by two handlers maps to the one seen later.
                    customHandlers.put(errCode.toUpperCase(), handler);
                }
            }
        }
        om = omf.create();
    }

    @Override
    public void handleError(ClientHttpResponse response) throws IOException {

        // The whole body is read into a string and the stream closed here; a read failure is only
        // logged, leaving body null so the fallback response below is built.
        String body = null;
        InputStream in = null;
        try {
            in = response.getBody();
            body = IOUtils.toString(in);
        } catch (IOException e) {
            log.warn("Reading of error response body failed.", e);
        } finally {
            if (in != null) {
                in.close();
            }
        }

        ErrorResponse er = null;
        // Checking first lets bodies that are not JSON, or are empty, fall back to a response
        // built from the status text.
        if (isValidJSON(body)) {
            er = om.readValue(body, ErrorResponse.class);
        } else {
            er = new ErrorResponse();
            ErrorMessage em = new ErrorMessage();
            em.setLocalizedMessage(response.getStatusText());
            List<ErrorMessage> messages = new ArrayList<ErrorMessage>();
            messages.add(em);
            er.setErrorMessages(messages);
        }

        // Upper-casing matches the keys built in init.
        if (er.getCode() != null) {
            er.setCode(er.getCode().toUpperCase());
        }
        // The status comes from the HTTP response and replaces any status value read from the
        // body.
        er.setStatus(response.getStatusCode().value());

        // A null code, or one with no registered handler, falls back to the default handler.
        CustomErrorHandler handler = customHandlers.get(er.getCode());
        if (handler == null) {
            handler = defaultHandler;
        }
        handler.handleError(er);
    }

    /**
     * A string counts as valid when the parser reads all its tokens without a JsonParseException;
     * null or blank input is invalid, and other IOExceptions propagate.
     */
    private boolean isValidJSON(String json) throws IOException {

        if (json == null || json.trim().isEmpty()) {
            return false;
        }
        boolean valid = false;
        try {
            final JsonParser parser = om.getFactory().createParser(json);
            // The empty loop steps through every token so the whole input gets parsed.
            while (parser.nextToken() != null) {
            }
            valid = true;
        } catch (JsonParseException jpe) {
        }

        return valid;
    }
}
