/*
 * Device init answer that carries only the envelope's code and message.
 */
package com.dorvino.neptu.model.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceInitResponse extends Response {
}
