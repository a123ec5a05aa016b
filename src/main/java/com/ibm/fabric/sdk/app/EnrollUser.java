/*
 * Attaches a user to a named organization. enrollUser searches Helper's orgs by name and calls
 * Helper.setUserForOrg on a match, returning a success Result. If no org matches, it logs the
 * problem and returns a failure Result with one OrgNotExist error.
 */
package com.ibm.fabric.sdk.app;

import com.ibm.fabric.sdk.entity.SampleOrg;
import com.ibm.fabric.sdk.service.entity.Error;
import com.ibm.fabric.sdk.service.entity.Result;
import com.ibm.fabric.sdk.service.entity.ResultConstants;
import com.ibm.fabric.sdk.service.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class EnrollUser {
    private static Logger logger = Logger.getLogger(EnrollUser.class);

    public static Result enrollUser(String orgName, String userName) throws Exception {
        Helper.checkConfig();
        boolean exist = false;
        Result result = new Result();
        List<Error> errors = new ArrayList<Error>();
        //ensure org exist
        Collection<SampleOrg> orgs = Helper.getOrgs();
        // The loop does not stop at a match, so if several orgs share the name, each one gets the
        // user.
        for (SampleOrg org1 : orgs) {
            if(org1.getName().equals(orgName)){
                exist = true;
                //注册用户
                Helper.setUserForOrg(userName, org1);
                logger.info(String.format("为机构 %s 注册用户 %s", orgName, userName));
                //返回结果
                result.setResult(ResultConstants.STATE_SUCCESS);
                result.setContent("");
                result.setErrors(errors);
            }
        }
        // The error statement uses the same message that is logged, with the org name as its
        // parameter.
        if(!exist){
            result.setResult(ResultConstants.STATE_FAIL);
            result.setContent("");
            logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OrgNotExistMsg,new String[]{orgName}));
            Error error = new Error();
            error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.OrgNotExistId));
            error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OrgNotExistMsg,new String[]{orgName}));
            errors.add(error);
            result.setErrors(errors);
        }
        return result;
    }

}
