// Stand-in for the shared module's language-pack handler, registered with the engine at start.
package kd.bos.mservice.abishared.common.i18n.langmessage;

import com.kingdee.abi.common.i18n.factory.ILangMessage;

public class ResManagerLangMessage implements ILangMessage {
}
