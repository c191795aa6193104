/*
 * Turns short type codes or class names from gateway configuration into new task, processor and
 * input-handler instances, one per call. Empty input falls back to the plain base type, and known
 * codes map to fixed subclasses. Any other string is loaded by reflection as a fully qualified
 * class name with a no-argument constructor. The config-based overload chooses which string to
 * resolve, and InboundMessageTask uses it to build its handler for each message it processes.
 */
package dlab.net.gateway.taskpool;

import dlab.core.util.StringUtil;
import dlab.net.core.context.GatewayConfig;
import dlab.net.gateway.processor.InboundMessageProcessor;
import dlab.net.message.handler.message.BaseInputMessageHandler;
import dlab.net.message.handler.message.JsonInputMessageHandler;

import org.springframework.beans.BeanUtils;

public class InboundMessageFactory {

    public static InboundMessageTask getMessageTask(String type) throws Exception
    {
        InboundMessageTask task = null;

        if (StringUtil.isEmpty(type))
        {
            //디폴트는 단순응답형식
            task = BeanUtils.instantiateClass(InboundMessageTask.class);
        }
        else
        {
            // Codes are matched case-sensitively: "S" or "A" give the plain task, "T" the two-way
            // task, and "N" or "E" the no-ack task. A lowercase "s" is not a code and goes to the
            // reflective branch.
            switch (type)
            {
                //단순응답
                case "S":
                case "A":
                    task = BeanUtils.instantiateClass(InboundMessageTask.class);
                    break;
                //양방향전송
                case "T":
                    task = BeanUtils.instantiateClass(TwoWayInboundMessageTask.class);
                    break;
                //무응답
                case "N":
                case "E":
                    task = BeanUtils.instantiateClass(NoAckResMessageTask.class);
                    break;
                default :
                    // Any other value must name a class that extends InboundMessageTask; otherwise
                    // forName or the cast throws, and the exception propagates to the caller.
                    task = (InboundMessageTask)Class.forName(type).newInstance();
            
            }
        }

        return task;
    }
    
    public static InboundMessageTask getMessageTaskClass(Class<? extends InboundMessageTask> clazz)
    {
        return BeanUtils.instantiateClass(clazz);
    }    
    
    public static InboundMessageProcessor getMessageProcessor(String type) throws Exception
    {        
        InboundMessageProcessor processor = null;

        if (StringUtil.isEmpty(type))
        {
            //디폴트는 기본 InboundMessageProcessor
            processor = BeanUtils.instantiateClass(InboundMessageProcessor.class);
        }
        else
        {
            // A non-empty type is always treated as a class name, because there are no short codes
            // for processors.
            processor = (InboundMessageProcessor)Class.forName(type).newInstance();
        }

        return processor;
    }

    public static BaseInputMessageHandler getInputMessageHandler(String type) throws Exception
    {        
        BaseInputMessageHandler inputMessageHandler = null;

        if (StringUtil.isEmpty(type))
        {
            //디폴트는 기본 BaseInputMessageHandler
            inputMessageHandler = BeanUtils.instantiateClass(BaseInputMessageHandler.class);
        }
        else
        {
        	// Only the switch key is lowercased, so "JSON" selects JsonInputMessageHandler and
        	// "Fixed" the base handler. The default branch still loads the class by its name in
        	// its original case.
        	switch (type.toLowerCase())
        	{
			case "json":
				inputMessageHandler = BeanUtils.instantiateClass(JsonInputMessageHandler.class);
				break;
			case "xml":
			case "fixed":
			case "delimiter":
				inputMessageHandler = BeanUtils.instantiateClass(BaseInputMessageHandler.class);
				break;
			default:
				inputMessageHandler = (BaseInputMessageHandler)Class.forName(type).newInstance();
				break;
			}
        }

        return inputMessageHandler;
    }
    
    public static BaseInputMessageHandler getInputMessageHandler(final GatewayConfig config) throws Exception
    {        
        BaseInputMessageHandler inputMessagehandler = null;
        
        String msgType = config.getValue("msgType");
        String clazz = config.getValue("inputMessageHandler");
        // An explicit inputMessageHandler class name takes priority over msgType; if both are
        // empty, the base handler is built, as for empty input in the overload above.
        if (StringUtil.isNotEmpty(clazz)) {
        	inputMessagehandler = getInputMessageHandler(clazz);
        }
        else {
        	inputMessagehandler = getInputMessageHandler(msgType);
        }

        return inputMessagehandler;
    }    
    
}
