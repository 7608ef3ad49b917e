// Stand-in for the BI engine's CollaborationSpaceAppHandlerFactory: an app type bound to its handler
// class, built through its (UserContext, IDBExecutor, ITransactionManagement) constructor.
package com.kingdee.abi.collaboration.handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.kingdee.abi.collaboration.model.AppType;
import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.common.dao.IDBExecutor;
import com.kingdee.abi.common.dao.ITransactionManagement;

public final class CollaborationSpaceAppHandlerFactory {

    private static final Map<AppType, Class<? extends ICollaborationSpaceAppHandler>> HANDLERS = new ConcurrentHashMap<>();

    private CollaborationSpaceAppHandlerFactory() {
    }

    public static void registerConstructor(AppType appType, Class<? extends ICollaborationSpaceAppHandler> handlerClass) {
        HANDLERS.put(appType, handlerClass);
    }

    public static ICollaborationSpaceAppHandler getHandler(AppType appType, UserContext userContext, IDBExecutor dbExecutor,
            ITransactionManagement tx) throws ReflectiveOperationException {
        return HANDLERS.get(appType).getConstructor(UserContext.class, IDBExecutor.class, ITransactionManagement.class)
                .newInstance(userContext, dbExecutor, tx);
    }
}
