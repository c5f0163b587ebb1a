/*
 * Shared utilities for the provider: logging wrappers that prefix each message with the calling
 * method name, JSON-to-bean conversion through Jackson, and execution of prepared SimpleHttp
 * requests that turns failures into a 503 ErrorResponseException. The body String returned by the
 * HTTP methods can be passed directly to responseAsBean. Each failure path logs through error()
 * before raising, so the log keeps the URI, status and body while the raised error carries only
 * the API label.
 */
package org.keycloak.quickstart.storage.user.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.core.Response;

import java.io.IOException;

import org.jboss.logging.Logger;
import org.keycloak.broker.provider.util.SimpleHttp;
import org.keycloak.component.ComponentValidationException;
import org.keycloak.services.ErrorResponseException;

public class Helper {

	/**
	 * Formats the message as "[method] message"; the string is concatenated before the logger
	 * checks the level, so that work happens even when trace is disabled.
	 */
	public static final void trace(Logger log, String method, String message) {
		log.trace("[" + method + "] " + message);
	}

	public static final void debug(Logger log, String method, String message) {
		log.debug("[" + method + "] " + message);
	}

	public static final void info(Logger log, String method, String message) {
		log.info("[" + method + "] " + message);
	}

	public static final void error(Logger log, String method, String message) {
		log.error("[" + method + "] " + message);
	}

    /**
     * Parses jsonResponse into clazz with the given mapper. A JsonProcessingException is logged
     * and rethrown wrapped in the unchecked ComponentValidationException, so callers need no
     * catch. The parsed object is logged at debug level through its toString.
     */
    public static final <T> T responseAsBean(Logger logger, String method, ObjectMapper objectMapper, String jsonResponse, Class<T> clazz) {
        T result;
        try {
            result = objectMapper.readValue(jsonResponse, clazz);
        } catch (JsonProcessingException e) {
            Helper.error(logger, method, "ERROR_PARSE_RESPONSE: " + e.getMessage());
            throw new ComponentValidationException(e);
        }
        Helper.debug(logger, method, ">>>> JSON Result: " + result);
        return result;
    	
    }
	
    /**
     * Returns the body only when the status is below 400 and the body does not begin with '<'. For
     * example, 404 or 500 fails on status, while a 200 whose body is an HTML or XML page fails on
     * the second check. Every failure, including an IOException while sending or reading, becomes
     * the same 503 error.
     */
    public static final String httpAsString(Logger logger, String method, SimpleHttp http, String uri, String apiLabel) throws ErrorResponseException {
        try {
        	SimpleHttp.Response response = http.asResponse();
        	// The body is read before the status check so the error log can include it.
        	String result = response.asString();
        	if (response.getStatus() >= 400) {
        	    Helper.error(logger, method, "[INVALID_RESPONSE][" + apiLabel + "][" + uri + "] HTTP Status: " + response.getStatus() + ", Response Body: " + result);
        	    throw raiseInternalCommunicationError(apiLabel);
        	}
            
            // Estudar melhoria
            if (result.startsWith("<")) {
                Helper.error(logger, method, "[INVALID_XML_RESPONSE][" + apiLabel + "][" + uri + "] " + result);
                throw raiseInternalCommunicationError(apiLabel);
            }
         
            return result;
            
        } catch (IOException e) {
            Helper.error(logger, method, "[INVALID_XML_RESPONSE][" + apiLabel + "] " + e.getMessage());
            throw raiseInternalCommunicationError(apiLabel);
        }
    }
    
    // Versão para teste  
    public static final String httpAsStringTest(Logger logger, String method, SimpleHttp http, String uri, String apiLabel) throws ErrorResponseException {
    	// Stricter variant: any status other than 200, including 201 or 204, is rejected.
    	// Successful bodies are logged at info level with headers and content type before the same
    	// '<' check.
    	try {
            SimpleHttp.Response response = http.asResponse();
    		
            int statusCode = response.getStatus();
            
            if (statusCode != 200) {
                String responseBody = response.asString();
                Helper.error(logger, method, "[INVALID_RESPONSE][" + apiLabel + "][" + uri + "] HTTP Status: " + statusCode + ", Response Body: " + responseBody);
                throw raiseInternalCommunicationError(apiLabel);
            }    		
            
            String result = response.asString();
            
            // Abaixo as informações caso necessário...
            Helper.info(logger, method, "Response: " + result + " StatusCode: " + statusCode + " Headers: " + 
            		response.getAllHeaders() + " ContentType: " + response.getContentType() + " ");            
            
            // Estudar melhoria
            if (result.startsWith("<")) {
                Helper.error(logger, method, "[INVALID_XML_RESPONSE][" + apiLabel + "][" + uri + "] " + result);
                throw raiseInternalCommunicationError(apiLabel);
            }
         
            return result;
            
        } catch (IOException e) {
            Helper.error(logger, method, "[INVALID_XML_RESPONSE][" + apiLabel + "] " + e.getMessage());
            throw raiseInternalCommunicationError(apiLabel);
        }
    }    	
    
    /**
     * Returns the exception instead of throwing it, so call sites write throw
     * raiseInternalCommunicationError(...) and the compiler sees the branch end. The result has
     * status SERVICE_UNAVAILABLE and error code internal-communication.
     */
    public static ErrorResponseException raiseInternalCommunicationError(String labelApi) {
    	return new ErrorResponseException("internal-communication", "Falha na comunicação com a API [" + labelApi + "]", Response.Status.SERVICE_UNAVAILABLE);
    }    
}
