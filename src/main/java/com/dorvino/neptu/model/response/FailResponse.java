package com.dorvino.neptu.model.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Error body: only the envelope's code and message.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FailResponse extends Response {
}
