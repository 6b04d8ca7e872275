package com.brirodor.server.service.component.record;

import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.shared.configuration.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects record requests into a single bulk, which is passed to the child
 * when the component is finished, and splits bulk responses back into
 * single record responses.
 */
public class Record2Bulk extends AbstractComponent<String[], List<String[]>> {

    /**
     * Records collected since the last finish, {@code null} if none.
     */
    private List<String[]> mBulk = null;


    /**
     * Constructor.
     * 
     * @param config configuration
     * @param parent parent of the component
     */
    public Record2Bulk(Configuration config, Component<List<String[]>,?,?> parent) {
        super(config, parent);
    }

    
    @Override
    public void request(String[] record) throws ComponentException {
        // The bulk is created lazily, so a finish without any request passes nothing to the child.
        if (mBulk == null) mBulk = new ArrayList<String[]>();
        mBulk.add(record);
    }


    /**
     * The parameter represents the bulk of responses.
     */
    @Override
    public void response(List<String[]> response) throws ComponentException {
        // Each element of the bulk response goes to the parent as its own record response, in list
        // order.
        for (int i = 0, iEnd = response.size(); i < iEnd; ++i) {
            mParent.response(response.get(i));
        }
    }
    
    
    @Override
    public void finish() throws ComponentException {
        try {
            if (mBulk != null) {
                // only pass on if not interrupted
                if (!mIsInterrupted) mChild.request(mBulk);
            }
        } finally {
            try {
                super.finish(); // finish anyway
            } finally {
                // Cleared in a finally block so the next round starts with an empty bulk even if
                // the child or super.finish() throws.
                mBulk = null;
            }
        }
    }
}
