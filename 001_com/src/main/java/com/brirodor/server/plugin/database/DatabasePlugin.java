/*
 * Stores each transaction's values in a database together with the CUC's tech ids, name and
 * revision, the transaction id and a timestamp, then marks the written keys as consumed. The
 * constructor builds a DatabasePluginCfg and the Database it drives. onProcess resolves the CUC
 * and timestamp for each transaction and passes everything to Database.store. When the CUC name is
 * a literal, the instance also listens to the CucPool so it can warn about that CUC.
 */
package com.brirodor.server.plugin.database;

import com.elsatra.FormatedDateTime;
import com.brirodor.server.core.Parameter;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.cuc.pool.Cuc;
import com.brirodor.server.cuc.pool.CucPool;
import com.brirodor.server.cuc.pool.CucPoolOperationalEvent;
import com.brirodor.server.cuc.pool.CucPoolOperationalEventListener;
import com.brirodor.server.database.DatabaseException;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.text.ParseException;
import java.util.Date;
import java.util.Set;

public class DatabasePlugin extends AbstractPlugin<Void> implements CucPoolOperationalEventListener
{
	private final Parameter mCucName;
	private final DatabasePluginCfg mDatabasePluginCfg;
	private final Database mDatabase;

	public DatabasePlugin(PluginConfiguration configuration) throws ConfigurationException, InterruptedException
	{
		this(configuration, null);
	}
	
	public DatabasePlugin(PluginConfiguration configuration, String cucName) throws ConfigurationException, InterruptedException
	{
		super(configuration);
		mCucName = new Parameter(cucName);
		// onEvent compares the pool's names against the literal value, so the listener is
		// registered only when a literal name exists.
		if (mCucName.getLiteralValue() != null)
		{
			CucPool.getInstance().addOperationalEventListener(this);
		}
		try
		{
			// A DatabaseException raised while reading the configuration is rethrown as a
			// ConfigurationException, so the constructor reports it as a configuration error.
			mDatabasePluginCfg = new DatabasePluginCfg(configuration);
		}
		catch (DatabaseException e)
		{
			throw new ConfigurationException("can not initialize Database: "+e.getMessage());
		}
		mDatabase = new Database(mDatabasePluginCfg, getLogger());
	}
	
	@Override
	public Void onProcess(Transaction transaction) throws CheckedPluginException, InterruptedException
	{
		String cucName = mCucName.getValueAsString(transaction);
		// Fails only when neither the configured parameter nor the transaction names a CUC; a
		// non-literal parameter that resolves to null hints at unquoted text in the configuration.
		if (cucName == null && transaction.getCucName() == null)
		{
			handleError(transaction, "CUC is not specified"+(mCucName.isLiteral() ? "" : " ("+mCucName.getVariableName()+"), missing quotes in configuration?"));
			return null;
		}
		try
		{
			Cuc cuc = transaction.getCuc(cucName);
			// A transaction without values writes nothing and marks nothing consumed.
			if (transaction.getValues().size() > 0)
			{
				Object tsVal = mDatabasePluginCfg.getTimestampVar() == null ? null : transaction.getValue(mDatabasePluginCfg.getTimestampVar());
				// Without a timestamp variable, or when it is unset, the transaction's own
				// timestamp is used; a FormatedDateTime is taken as is, a Date is wrapped, and
				// anything else is parsed from toString, which can throw the ParseException
				// handled below.
				FormatedDateTime fdt = tsVal == null ? transaction.getTimestamp() : (tsVal instanceof FormatedDateTime ? (FormatedDateTime)tsVal : (tsVal instanceof Date ? new FormatedDateTime((Date)tsVal) : new FormatedDateTime(tsVal.toString()) ) );
				mDatabase.store(cuc.getTechIds(), fdt, cuc.getName(), cuc.getRevisionAsString(), transaction.getId(), transaction.getValues());
				// Keys are marked consumed only after store returns, so a DatabaseException leaves
				// every value unconsumed.
				transaction.setConsumed(mDatabasePluginCfg.getSystemKey());
				if(mDatabasePluginCfg.getCaseTrigger() != null)
				{
					transaction.setConsumed(mDatabasePluginCfg.getCaseTrigger());
				}
				if(mDatabasePluginCfg.getTimestampVar() != null)
				{
					transaction.setConsumed(mDatabasePluginCfg.getTimestampVar());
				}
				for(String consumedvar: mDatabasePluginCfg.getInclude())
				{
					transaction.setConsumed(consumedvar);
				}
			}
		}
		catch (Cuc.InvalidCucException e)
		{
			handleError(transaction, e.getMessage());
		}
		catch (Transaction.MissingCucException e)
		{
			handleError(transaction, e.getMessage());
		}
		catch (ParseException e)
		{
			handleError(transaction, "could not parse variable "+mDatabasePluginCfg.getTimestampVar()+"="+transaction.getValue(mDatabasePluginCfg.getTimestampVar())+": "+e.getMessage());
		}
		catch (DatabaseException e)
		{
			handleError(transaction, "could not store transaction: "+e.getMessage());
		}
		return null;
	}

	@Override
	public void terminate()
	{
		super.terminate();
		// Only the instance that is mModel shuts the database down and removes the pool listener.
		if (this == mModel)
		{
			mDatabase.terminate();
			if (mCucName.getLiteralValue() != null)
			{
				CucPool.getInstance().removeOperationalEventListener(this);
			}
		}
	}

	@Override
	public void onEvent(CucPoolOperationalEvent event, Set<String> cucNames)
	{
		switch (event)
		{
		// After pool initialisation, warn if the configured literal CUC is not among the loaded
		// names.
		case AFTER_INIT:
			if (!cucNames.contains(mCucName.getLiteralValue()))
			{
				logWarn("CUC ["+mCucName.getLiteralValue()+"] not found");
			}
			break;
		case AFTER_REMOVE:
			if (cucNames.contains(mCucName.getLiteralValue()))
			{
				logWarn("CUC ["+mCucName.getLiteralValue()+"] removed");
			}
			break;
		default:
		}
	}
}
