/*
 * Optionally wraps the request's input stream in an EotInputStream built with a configured
 * EotByte, then passes the request to the child. The component's own configuration is consulted
 * first, falling back to the "ConsumerServer" configuration of the same profile.
 */
package com.brirodor.server.service.component.stream;

import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentStream;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.io.EotInputStream;

public class EotStream extends AbstractComponent<ComponentStream,ComponentStream> {

  private static final String CFG_EOT_BYTE = "EotByte";
  
  private final Byte mEotByte;
  
  public EotStream(Configuration configuration, Component<ComponentStream,?,?> child) throws ConfigurationException {
    super(configuration, child);

    Configuration parentConfiguration = Configuration.valueOf(configuration.getProfile(), "ConsumerServer");
    String eotByteStr = configuration.getTrimmedValue(CFG_EOT_BYTE,
        parentConfiguration.getTrimmedValue(CFG_EOT_BYTE));
    // The string lookup decides whether a byte is set at all. When neither configuration supplies
    // EotByte, mEotByte stays null and request passes the stream through unwrapped. Otherwise the
    // byte is read with the same fallback order.
    mEotByte = eotByteStr != null ?
        Byte.valueOf(configuration.getValue(CFG_EOT_BYTE,
            parentConfiguration.getValue(CFG_EOT_BYTE, (byte)0))) :
          null;
  }

  @Override
  public void request(ComponentStream request) throws ComponentException {
    if(mEotByte != null) {
      request.setInputStream(new EotInputStream(request.getInputStream(), mEotByte));
    }
    mChild.request(request);
  }

}
