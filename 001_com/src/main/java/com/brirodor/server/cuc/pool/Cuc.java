/*
 * Turns a serialized calculation model, read through CucBytes, into a live CucRuntime and exposes
 * its variables and metadata. load deserializes the bytes, reads the name and info fields, and
 * builds the variable arrays and the ID map. copy clones the object and gives the clone its own
 * freshly deserialized runtime, while the arrays, the map and the loaded-copy counter stay shared
 * with the original. terminate releases a runtime and lowers that counter, so load or copy must
 * come before the value accessors, which assert the loaded state.
 */
package com.brirodor.server.cuc.pool;

import com.brirodor.cucrt.CalcUnitOutOfRangeException;
import com.brirodor.server.cuc.Revision;
import com.brirodor.server.cuc.Status;
import com.brirodor.server.cuc.runtime.CucRuntime;
import com.brirodor.server.cuc.runtime.IncompatibleTypeException;
import com.brirodor.server.cuc.runtime.Variable;
import com.brirodor.server.cuc.runtime.VariableCategorical;
import com.brirodor.server.cuc.runtime.VariableMatrix;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.util.Reusable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Cuc implements Reusable<Cuc> {
	
    private final static Logger LOG = Logger.getLogger(Cuc.class);
    /**
     * Set to this in the constructor; clones keep the reference, so a copy, and a copy of a copy,
     * points back to the instance first built.
     */
    private final Cuc mModel;
    private final CucBytes mBytes;
    private final String mCharset;
    private final Status mStatus;
    private final Revision mRevision;
    /**
     * Shared by the model and all its clones because clone copies the reference; load and copy
     * raise it and terminate lowers it, so it counts instances holding a loaded runtime.
     */
    private final AtomicInteger mLoadedCopyCount = new AtomicInteger();
    private CucRuntime mCucRuntime;
    /**
     * Guards load against running twice and terminate against lowering the counter twice.
     */
    private boolean mIsLoaded;
    private String mName;
    private Variable[] mVariables;
    private Variable[] mInputVariables;
    private Variable[] mOutputVariables;
    private VariableCategorical[] mCategoricalVariables;
    private String[] mIDs;
    private String mRelease;
    private String mLicense;
    private String mEditedBy;
    private String mEditedOn;
    private final String mComment;
    private Map<String, Variable> mVariableMap;
    
    public Cuc(final CucBytes bytes, final String charset, final Status status, 
              final String name, final Revision revision, final String comment) {
    	assert bytes != null;
        assert revision == null || revision.isValid();
    	this.mBytes = bytes;
        this.mCharset = charset;
    	this.mStatus = status;
    	this.mName = name;
    	// A null revision becomes revision 0, which toString then leaves out.
    	this.mRevision = revision == null ? new Revision(0) : revision;
        this.mComment = comment == null ? "" : comment; 
    	this.mModel = this;
    }
    
    /**
     * Loads the model.
     * @throws InvalidCucException if the model cannot be deserialized or loaded
     */
    public void load() throws InvalidCucException {
    	load(true);
    }
    
    /**
     * Synchronized so concurrent callers load at most once, and a call on a loaded instance does
     * nothing; the log flag only switches the info-level messages, while debug messages follow the
     * logger level.
     */
    synchronized void load(final boolean log) throws InvalidCucException {
        if (!mIsLoaded) {
        	final String docDescr = mName + (mRevision == null ? "" 
        						: " (" + mRevision + ")");
        	if (log) {
        		LOG.log(LogCode.SRV_1048, mStatus, docDescr);
        	}
	        try {
	        	final boolean debug = LOG.isDebugEnabled();
	        	if (debug) {
	        		LOG.log(LogCode.DBG_DEBUG, "deserializing the model of " + this + " ...");
	        	}
	            mCucRuntime = new CucRuntime();
	            // A false result becomes InvalidCucException, which the catch below rethrows
	            // unchanged.
	            if (!mCucRuntime.deSerialize(mBytes.getBytes())) {
	                throw new InvalidCucException("could not deserialize byte array, the cucrt version "
	                                              + "used by the BriroDor-Server may not be compatible with "
	                                              + "the BriroDor-Client version used to create the BriroDor-Client "
	                                              + "document");
	            }
	        	if (debug) {
	        		LOG.log(LogCode.DBG_DEBUG, "deserializing the model of " + this + " finished");
	        	}
	        	if (debug) {
	        		LOG.log(LogCode.DBG_DEBUG, "loading the model of " + this + " ...");
	        	}
	            if (mCharset != null) {
	                mCucRuntime.setCharset(mCharset);
	            }
	            // The constructor's name is replaced by the one stored in the model, so toString
	            // and later log lines use it, while docDescr keeps the old one.
	            mName       = mCucRuntime.getInstanceName();
	            // runtime info fields: 8 = edited by, 16 = edited on, 256 = release, 512 = license
	            mEditedBy   = mCucRuntime.getInfo(8L, false);
	            mEditedOn   = mCucRuntime.getInfo(16L, false);
	            mRelease 	= mCucRuntime.getInfo(256L, false);
	            mLicense 	= mCucRuntime.getInfo(512L, false);
	        	if (log) {
		            LOG.log(LogCode.SRV_1041, mName, mRevision);
		            LOG.log(LogCode.SRV_1042, mEditedBy, mEditedOn);
		            LOG.log(LogCode.SRV_1043, mRelease, mLicense);
		            LOG.log(LogCode.SRV_1044, mComment);
	        	}
	
	            final int noOfInVariables  = mCucRuntime.getVariableCountIn();
	            final int noOfOutVariables = mCucRuntime.getVariableCountOut();
	            final int numVar = noOfInVariables + noOfOutVariables;
	            // Inputs take runtime indices 0 to noOfInVariables-1 and outputs follow; with 3
	            // inputs and 2 outputs, mVariables has 5 slots and index 3 lands at
	            // mOutputVariables[0].
	            mVariables = new Variable[numVar];
	            mInputVariables = new Variable[noOfInVariables];
	            mOutputVariables = new Variable[noOfOutVariables];
	            mIDs = new String[numVar];
	            // Capacity numVar with load factor 1 holds numVar distinct IDs without rehashing;
	            // a duplicate ID would keep only the last variable in the map, while both stay in
	            // the arrays.
	            mVariableMap = new HashMap<String, Variable>(numVar, 1);
	            List<VariableCategorical> catList = new ArrayList<VariableCategorical>();
	
	            for (int i=0; i < noOfInVariables; i++) {
	            	Variable v = Variable.getInstance(mCucRuntime, i);
	                mVariables[i]      = v;
	                if (v instanceof VariableCategorical) {
	                	catList.add((VariableCategorical)v);
	                }
	                mInputVariables[i] = v;
	                mIDs[i]            = v.getID();
	                mVariableMap.put(v.getID(), v);
	            }
	
	            for (int i=noOfInVariables; i < numVar; i++) {
	            	Variable v                             = Variable.getInstance(mCucRuntime, i);
	                mVariables[i]                          = v;
	                if (v instanceof VariableCategorical) {
	                	catList.add((VariableCategorical)v);
	                }
	                mOutputVariables[i - noOfInVariables]  = v;
	                mIDs[i]                                = v.getID();
	                mVariableMap.put(v.getID(), v);
	            }
	            
	            mCategoricalVariables = catList.toArray(new VariableCategorical[0]);
	    		if (debug) {
	    			LOG.log(LogCode.DBG_DEBUG, "loading the model of " + this + " finished");
	    		}
	            // The counter is raised before mIsLoaded is set, and the finally block reads
	            // mIsLoaded to choose between the success message and destroying the half-built
	            // runtime.
	            mLoadedCopyCount.incrementAndGet();
	            mIsLoaded = true;
	
	        } catch (Exception ex) {
	        	LOG.log(LogCode.SRV_1055, mStatus, docDescr, ex.getMessage());
	            // Every failure surfaces as InvalidCucException; other exceptions are wrapped with
	            // only their message.
	            throw ex instanceof InvalidCucException ? (InvalidCucException) ex
	            		: new InvalidCucException(ex.getMessage());
	        
	        } finally {
	            if (mIsLoaded) {
	            	if (log) {
	            		LOG.log(LogCode.SRV_1054, mStatus, docDescr);
	            	}
	            } else if (mCucRuntime != null) {
	                // something went wrong: clean up:
	                mCucRuntime.destroy();
	                mCucRuntime = null;
	            }
	        }
        }
    }

	/**
	 * Reads the shared counter, so the model and any copy return the same number.
	 */
	int getCopyCount() {
		return mLoadedCopyCount.get();
	}
    
    @Override
    public Cuc copy() {
        try {
        	final Cuc cucCopy;
        	// Cloning under this instance's lock keeps load and terminate from changing fields
        	// mid-copy; the clone is shallow, so bytes, arrays, map and counter are shared and
        	// only the runtime is replaced below.
        	synchronized (this) {
        		cucCopy = (Cuc) super.clone();
        	}
            // only copy the CucRuntime object if the Cuc is loaded,
            // otherwise copy without a loaded CucRuntime object
            if (cucCopy.mCucRuntime != null) {
                // deserialize and set charset
            	final boolean debug = LOG.isDebugEnabled();
            	if (debug) {
            		LOG.log(LogCode.DBG_DEBUG, "deserializing " + this + " ...");
            	}
            	cucCopy.mCucRuntime = new CucRuntime();
            	// The clone deserializes from the same CucBytes, so the bytes must still be
            	// readable; terminate deletes them for a non-operational status.
            	if (!cucCopy.mCucRuntime.deSerialize(mBytes.getBytes())) {
            		cucCopy.mCucRuntime.destroy();
            		cucCopy.mCucRuntime = null;
            		throw new InvalidCucException("could not deserialize byte array");
            	}
            	if (debug) {
            		LOG.log(LogCode.DBG_DEBUG, "deserializing " + this + " finished");
            	}
                if (cucCopy.mCharset != null) {
                    cucCopy.mCucRuntime.setCharset(mCharset);
                }            
                final int copyCount = mLoadedCopyCount.incrementAndGet();
            	if (debug) {
            		LOG.log(LogCode.DBG_DEBUG, "loaded one copy of " + this + ", now " + copyCount + " copies");
            	}
                cucCopy.mIsLoaded = true;
            }
            return cucCopy;
        } catch (CloneNotSupportedException ex) {
            // Any failure, including a failed deserialization, leaves as an unchecked
            // RuntimeException because copy declares no checked exceptions.
            throw new RuntimeException(ex);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
	* Destroys the object but does NOT delete it, thus allowing repeated load() and terminate().
	*/
    @Override
    public synchronized void terminate() {
    	// Only a loaded instance lowers the shared counter, so a second terminate does not count
    	// down again.
    	if (mIsLoaded) {
    		final int copyCount = mLoadedCopyCount.decrementAndGet();
        	if (LOG.isDebugEnabled()) {
        		LOG.log(LogCode.DBG_DEBUG, "terminated one copy of " + this + ", now " + copyCount + " copies");
        	}
            mIsLoaded = false;
        }
    	if (mCucRuntime != null) {
        	mCucRuntime.destroy();
        	mCucRuntime = null;
        }
    	// For any status other than OPERATIONAL the backing bytes are deleted too; how a later
    	// load or copy then behaves depends on the CucBytes implementation.
    	if (mStatus != Status.OPERATIONAL) {
    		mBytes.deleteBytes();
    	}
    }
    
    @Override
    public String toString() {
        // Revision 0, the value given for a null constructor argument, is left out, so such a
        // model prints just its name.
        return mName + ((mRevision == null) || (mRevision.getRevisionValue() == 0) ? "" 
        		: " (" + mRevision + ")");
    }

	Cuc getModel() {
		return mModel;
	}
	
	/**
	 * True only for the instance built by the constructor; every clone returns false.
	 */
	boolean isModel() {
		return this == mModel;
	}

    public String getName() {
        return mName;
    }
    
    public Revision getRevision() {
        return mRevision;
    }
    
    public String getRevisionAsString() {
        return mRevision == null ? "" : mRevision.toString();
    }

    public Status getStatus() {
    	return mStatus;
    }

    public String getRelease() {
        return mRelease;
    }

    public String getLicense() {
        return mLicense;
    }

    public String getEditedBy() {
        return mEditedBy;
    }

    public String getEditedOn() {
        return mEditedOn;
    }
   
    /**
     * These getters return the internal arrays, shared with every copy and null until load has
     * run.
     */
    public Variable[] getVariables() {
        return mVariables;
    }

    public Variable[] getInputVariables() {
        return mInputVariables;
    }

    public Variable[] getOutputVariables() {
        return mOutputVariables;
    }
    
    public VariableCategorical[] getCategoricalVariables() {
    	return mCategoricalVariables;
    }
    
    public String[] getTechIds() {
        return mIDs;
    }
    
    /**
     * Looks each ID up in the other instance's map, so order does not matter; both instances must
     * be loaded, as the arrays and map are null before load.
     */
    public boolean equalInputs(Cuc other) {
    	if (mInputVariables.length != other.mInputVariables.length) {
    		return false;
    	}
    	for (Variable v1 : mInputVariables) {
    		Variable v2 = other.mVariableMap.get(v1.getID());
    		if (v2 == null) {
    			return false;
    		}
    		if (!v1.equals(v2)) {
    			return false;
    		}
    	}
    	return true;
    }
    
    /**
     * Same check as equalInputs, applied to the output variables.
     */
    public boolean equalOutputs(Cuc other) {
    	if (mOutputVariables.length != other.mOutputVariables.length) {
    		return false;
    	}
    	for (Variable v1 : mOutputVariables) {
    		Variable v2 = other.mVariableMap.get(v1.getID());
    		if (v2 == null) {
    			return false;
    		}
    		if (!v1.equals(v2)) {
    			return false;
    		}
    	}
    	return true;
    }
    
    public String getInfo(long field) throws CalcUnitOutOfRangeException {
    	// Assertions fire only when enabled; otherwise an unloaded instance fails on the null
    	// runtime, here and in the accessors below.
    	assert mIsLoaded;
        return mCucRuntime.getInfo(field, false);
    }

    public String getMatrixProperties(String techId) {
    	assert mIsLoaded;
    	final Variable var = mVariableMap.get(techId);
        // Returns null both for an unknown ID and for a variable that is not a matrix; the runtime
        // is addressed by the variable's index.
        return var != null && var instanceof VariableMatrix ? 
        		mCucRuntime.getMatrixProperties(var.getIndex()) : null;
    }
    
    public int checkMatrixCompatibility(String matrixTechId1, String matrixTechId2) {
    	assert mIsLoaded;
        // The IDs go to the runtime as given, without a lookup in mVariableMap.
        return mCucRuntime.checkMatrixCompatibility(matrixTechId1, matrixTechId2);
    }
    
    public void setDefaultValues() {
    	assert mIsLoaded;
        mCucRuntime.setDefaultValues();
    }
    
    public void setValue(final Variable v, Object value)
			    	throws CalcUnitOutOfRangeException, IncompatibleTypeException {
    	assert mIsLoaded;
    	// The variable writes into this instance's runtime, so a Variable shared across copies
    	// acts on whichever copy is called.
    	v.setValue(mCucRuntime, value);
    }
    
    public Object getValue(final Variable v)  {
    	assert mIsLoaded;
    	return v.getValue(mCucRuntime);
    }
    
    public boolean isDefault(final Variable v)  {
    	assert mIsLoaded;
    	return v.isDefault(mCucRuntime);
    }
    
    public double getMin(final Variable v) {
    	assert mIsLoaded;
    	return v.getMin(mCucRuntime);
    }
    
    public double getMax(final Variable v) {
    	assert mIsLoaded;
    	return v.getMax(mCucRuntime);
    }
    
    public Variable getVariable(final String techId) {
    	assert mIsLoaded;
    	return mVariableMap.get(techId);
    }
    
    public final class InvalidCucException extends Exception {

        private InvalidCucException(String msg) {
            // Only Cuc code can create it, and the message embeds the owning Cuc's toString with
            // its current name.
            super("document " + Cuc.this + " is invalid: " + msg);
        }
    }
}
