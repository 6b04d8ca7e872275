/*
 * Contract for copying one local variable provider's content into another in anonymized form,
 * configured by a profile.
 */
package com.brirodor.server.tools.anonymizer;

import com.elsatra.profile.Profile;
import com.brirodor.server.provider.localvar.LocalVarProvider;

public interface Anonymizer {

  String SECTION_POSTFIX = "_Anonymized";


  void anonymize(Profile profile, LocalVarProvider source, LocalVarProvider target) throws AnonymizerException;

}
