/*
 * Holds a JAXB-mapped tree of tenants rooted at a host tenant with id 0, together with a match
 * definition of variables and search orders. After unmarshalling, the afterUnmarshal callbacks
 * recompute the maximum tenant, variable and search-order ids, so new ids continue after the
 * highest loaded one. A tenant's match conditions refer to variables by id. save rebuilds the
 * search orders from the keys the tenants actually use, and validate rejects equal match strings
 * and duplicate sort numbers. Tenant lookups, tenant id allocation, validate and save synchronize
 * on the Multitenancy object, while MatchDefinition's methods do not.
 */
package com.brirodor.server.multitenancy;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.rsc.language.ComplexMessageException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * FIELD access makes JAXB read and write the fields directly, not through getters.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Multitenancy
{
  @XmlTransient
  static private final Logger LOG = Logger.getLogger(Multitenancy.class);

  /**
   * Its max counters are transient and are rebuilt by afterUnmarshal, not stored in the XML.
   */
  @XmlRootElement
  @XmlAccessorType(XmlAccessType.FIELD)
  static public class MatchDefinition
  {
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    static public class Variable
    {
      @XmlAttribute
      private String name;
      
      @XmlAttribute
      private long id;
      
      @XmlElement
      private String comment;
      
      // for the parser
      private Variable()
      {}
      
      /**
       * Used by addVariable, which supplies the next free id.
       */
      private Variable(long id, String name, String comment)
      {
        this.id = id;
        this.name = name;
        this.comment = comment;
      }

      public long getId()
      {
        return id;
      }

      public String getName()
      {
        return name;
      }

      public String getComment()
      {
        return comment;
      }

      public void setComment(String comment)
      {
        this.comment = comment;
      }
    }
    
    /**
     * The key is the comma-joined list of variable names built in save; a tenant with conditions
     * on "country" then "zip" gives the key "country,zip".
     */
    @XmlRootElement(name="searchorder")
    @XmlAccessorType(XmlAccessType.FIELD)
    static public class SearchOrder
    {
      @XmlAttribute
      private int sortno;
      
      @XmlAttribute
      private String key;
      
      @XmlAttribute
      private long id;
      
      @XmlElement
      private String comment;

      public long getId()
      {
        return id;
      }

      public String getKey()
      {
        return key;
      }

      public int getSortNo()
      {
        return sortno;
      }

      public void setSortNo(int sortno)
      {
        this.sortno = sortno;
      }

      public String getComment()
      {
        return comment;
      }

      public void setComment(String comment)
      {
        this.comment = comment;
      }
    }

    /**
     * Back-reference set by the public constructor or by afterUnmarshal; removeVariable needs it
     * to reach the tenant tree.
     */
    @XmlTransient
    private Multitenancy mMultitenancy;

    @XmlAttribute
    private int version;
    
    /**
     * Written as a wrapper element holding one element per Variable.
     */
    @XmlElementWrapper
    @XmlElementRefs({@XmlElementRef(type=Variable.class)})
    private final List<Variable> variables = new ArrayList<>();

    @XmlElementWrapper
    @XmlElementRefs({@XmlElementRef(type=SearchOrder.class)})
    private final List<SearchOrder> searchorders = new ArrayList<>();
    
    /**
     * Starts at 0, so the first variable added to an empty definition gets id 1.
     */
    @XmlTransient
    private long mMaxVariableId;

    @XmlTransient
    private long mMaxSearchOrderId;
    
    @XmlTransient
    private int mMaxSearchOrderSortNo;
    
    // for the parser
    private MatchDefinition()
    {}
    
    public MatchDefinition(Multitenancy multitenancy)
    {
      mMultitenancy = multitenancy;
    }
    
    /**
     * calculates the maximum ids
     * @param unmarshaller the unmarshaller 
     * @param parent the Multitenancy object
     */
    public void afterUnmarshal(Unmarshaller unmarshaller, Object parent)
    {
      mMultitenancy = (Multitenancy)parent;
      sortSearchOrders();
      for(Variable variable : variables)
      {
        if(variable.id > mMaxVariableId)
        {
          mMaxVariableId = variable.id;
        }
      }
      for(SearchOrder searchorder : searchorders)
      {
        if(searchorder.getId() > mMaxSearchOrderId)
        {
          mMaxSearchOrderId = searchorder.getId();
        }
        if(searchorder.getSortNo() > mMaxSearchOrderSortNo)
        {
          mMaxSearchOrderSortNo = searchorder.getSortNo();
        }
      }
    }
    
    public int getVersion()
    {
      return version;
    }
    
    public void addVariable(String name, String comment)
    {
      // Ids are never reused, because the counter only grows; names are not checked for
      // duplicates.
      variables.add(new Variable(++mMaxVariableId, name, comment));
    }
    
    public Variable getVariable(long id)
    {
      for(Variable variable : variables)
      {
        if(id == variable.id)
        {
          return variable;
        }
      }
      
      return null;
    }
    
    /**
     * Every tenant is visited, and the first one with a non-blank condition on this id aborts
     * through ExecutionException carrying its full name; the variable then stays. Conditions with
     * blank values do not block removal, and save later skips them. Returns null when the id is
     * unknown.
     */
    public Variable removeVariable(long id) throws ComplexMessageException
    {
      Variable variable = getVariable(id);
      if(variable != null)
      {
        try
        {
          TenantUtils.processOnAllTenants(mMultitenancy.getHost(), new TenantUtils.Process()
          {
            @Override
            public void execute(Tenant tenant) throws TenantUtils.ExecutionException
            {
              if(tenant.getMatchConditions() != null)
              {
                for(Tenant.MatchCondition matchCondition : tenant.getMatchConditions())
                {
                  if(matchCondition.getVariableId() == id && SysTool.trim2Null(matchCondition.getValue()) != null)
                  {
                    throw new TenantUtils.ExecutionException(tenant.getFullName());
                  }
                }
              }
            }
          });
          variables.remove(variable);
        }
        catch (TenantUtils.ExecutionException e)
        {
          throw new ComplexMessageException("CltDeleteVariableError", "variable ${1} is used by tenant ${2}", variable.getName(), e.getMessage());
        }
      }
      return variable;
    }

    /**
     * Returns the live list, so adding through it bypasses the id counter.
     */
    public List<Variable> getVariables()
    {
      return variables;
    }

    public List<SearchOrder> getSearchOrders()
    {
      return searchorders;
    }
    
    /**
     * The new order gets the highest id and sort number so far, so it sorts after all existing
     * orders.
     */
    public void addSearchOrder(String key)
    {
      SearchOrder searchorder = new SearchOrder();
      searchorder.id = ++mMaxSearchOrderId;
      searchorder.sortno = ++mMaxSearchOrderSortNo;
      searchorder.key = key;
      searchorders.add(searchorder);
    }
    
    /**
     * Orders ascending by sortno.
     */
    public void sortSearchOrders()
    {
      Collections.sort(searchorders, new Comparator<SearchOrder>()
      {
        @Override
        public int compare(SearchOrder left, SearchOrder right)
        {
          return left.sortno - right.sortno;
        }
      });
    }

    /**
     * Example: sort numbers 1, 2, 2 throw on the second 2. Capacity equal to the list size with
     * load factor 1.0 keeps the set from resizing.
     */
    private void validate() throws ComplexMessageException
    {
      Set<String> sortnos = new HashSet<>(searchorders.size(), 1.0f);
      
      for(SearchOrder searchorder : searchorders)
      {
        if(!sortnos.add(Integer.toString(searchorder.sortno)))
        {
          throw new ComplexMessageException("CltDuplicateSearchNo", "The search rule sort number ${1} is duplicate", searchorder.sortno);
        }
      }
    }
  }
  
  /**
   * Root tenant with id 0, named "Host"; JAXB fills it from the host element.
   */
  @XmlElement(name="host")
  private final Tenant mHost = new Tenant(this, 0L, "Host");

  @XmlElement(name="matchdefinition")
  private final MatchDefinition mMatchDefinition = new MatchDefinition(this);
  
  @XmlTransient
  private long mMaxTenantId = 0;
  
  /**
   * calculates the maximum tenant id
   * @param unmarshaller the unmarshaller 
   * @param parent the parent object
   */
  public void afterUnmarshal(Unmarshaller unmarshaller, Object parent)
  {
    TenantUtils.processOnAllTenants(mHost, new TenantUtils.Process()
    {
      @Override
      public void execute(Tenant tenant)
      {
         if(tenant.getId() > mMaxTenantId)
         {
           mMaxTenantId = tenant.getId();
         }
       }
    });
  }
  
  /**
   * Synchronized so two callers never get the same id; on a tree with only the host, the first id
   * is 1.
   */
  public synchronized long getNextTenantId()
  {
    return ++mMaxTenantId;
  }
  
  public Tenant getHost()
  {
    return mHost;
  }
  
  /**
   * Negative ids are rejected; the search is depth-first and returns the first match.
   */
  public Tenant getTenant(long id)
  {
    if (id < 0)
    {
      return null;
    }
    return getTenant(mHost, id);
  }
  
  private synchronized Tenant getTenant(Tenant parent, long id)
  {
    if(parent.getId() == id)
    {
      return parent;
    }
    
    if(parent.getTenants() != null)
    {
      for (Tenant tenant : parent.getTenants())
      {
        Tenant foundTenant = getTenant(tenant, id);
        if(foundTenant != null)
        {
          return foundTenant;
        }
      }
    }
    
    return null;
  }

  /**
   * Get the tenant whose full name followed by "/" equals the given name,
   * searching the whole tenant tree below the host.
   * 
   * @param fullName the full name of the tenant
   * @return the tenant or null if not found
   */
  public Tenant getTenant(String fullName)
  {
    return getTenant(mHost, fullName);
  }
  
  /**
   * Get the tenant whose full name followed by "/" equals the given name,
   * searching the given tenant and its children recursively.
   * 
   * @param tenant the tenant to start the search at
   * @param fullName the full name of the tenant
   * @return the tenant or null if not found
   */
  private synchronized Tenant getTenant(Tenant tenant, String fullName)
  {
    if(fullName == null)
    {
      return null;
    }
    
    if (fullName.equals(tenant.getFullName() + "/"))
    {
      return tenant;
    }
    
    if(tenant.getTenants() != null)
    {
      for (Tenant child : tenant.getTenants())
      {
        Tenant foundTenant = getTenant(child, fullName);
        if(foundTenant != null)
        {
          return foundTenant;
        }
      }
    }
    
    return null;
  }
 
  public MatchDefinition getMatchDefinition()
  {
    return mMatchDefinition;
  }
  
  /**
   * Checks the whole tree for equal match strings first, then the sort numbers.
   */
  synchronized void validate() throws ComplexMessageException
  {
    validateMatchConditions(getHost(), new Hashtable<String, Tenant>());
    mMatchDefinition.validate();
  }

  /**
   * handle new and deleted search orders
   */
  synchronized void save() throws ComplexMessageException
  {
    long maxId = 0;
    int maxSortNo = 0;
    for(MatchDefinition.SearchOrder searchorder : mMatchDefinition.searchorders)
    {
      if(searchorder.getId() > maxId)
      {
        maxId = searchorder.getId();
      }
      if(searchorder.getSortNo() > maxSortNo)
      {
        maxSortNo = searchorder.getSortNo();
      }
    }
    
    // Keys used by at least one tenant, in the order found; sb is reused and reset for each
    // tenant.
    final List<String> searches = new ArrayList<>();
    final StringBuilder sb = new StringBuilder();
    TenantUtils.processOnAllTenants(mHost, new TenantUtils.Process()
    {
      @Override
      public void execute(Tenant tenant)
      {
        // calculate the current search keys which are used by the tenants
        if(tenant.getMatchConditions() != null)
        {
          sb.setLength(0);
          for(Tenant.MatchCondition matchCondition : tenant.getMatchConditions())
          {
            // Conditions whose variable id no longer exists in the match definition are skipped.
            MatchDefinition.Variable variable = getMatchDefinition().getVariable(matchCondition.getVariableId());
            if(variable == null)
            {
              continue;
            }
            if(sb.length() > 0)
            {
              sb.append(',');
            }
            // Names keep the order of the conditions, so the same variables in another order give
            // a different key.
            sb.append(variable.getName());
          }

          // if the tenant uses a search key, it must be added to the search order list (if not already)
          if(sb.length() > 0)
          {
            String key = sb.toString();
            if(!searches.contains(key))
            {
              searches.add(key);
            }
            boolean found = false;
            for(MatchDefinition.SearchOrder searchorder : mMatchDefinition.searchorders)
            {
              if(key.equals(searchorder.getKey()))
              {
                found = true;
                break;
              }
            }
            if(!found)
            {
              // Appends the order with a new id and a sort number above the current maximum.
              mMatchDefinition.addSearchOrder(key);
            }
          }
        }
      }
    });
    
    // remove the search orders where no one in a tenant uses it
    Iterator<MatchDefinition.SearchOrder> iterator = mMatchDefinition.searchorders.iterator();
    while(iterator.hasNext())
    {
      MatchDefinition.SearchOrder searchOrder = iterator.next();
      // An order whose key no tenant uses is dropped; its id and sort number are not handed out
      // again, because the counters are not lowered.
      if(!searches.contains(searchOrder.getKey()))
      {
        iterator.remove();
      }
    }
  }
  
  /**
   * Depth-first; the first tenant with a given match string is recorded, and a later one with the
   * same string throws naming both. Empty strings are skipped, so any number of tenants may have
   * no conditions.
   */
  private synchronized void validateMatchConditions(Tenant parent, Map<String,Tenant> searchMap) throws ComplexMessageException
  {
    String search = parent.getMatchConditionsAsString();
    if(search.length() > 0)
    {
      Tenant otherTenant = searchMap.get(search);
      if(otherTenant != null)
      {
        throw new ComplexMessageException("CltDuplicateMap", "Client ${1} has the same map as client ${2}", parent.getFullName(), otherTenant.getFullName());
      }
      searchMap.put(search, parent);
    }
    if(parent.getTenants() != null)
    {
      for (Tenant tenant : parent.getTenants())
      {
        validateMatchConditions(tenant, searchMap);
      } 
    }
  }
  
  /**
   * Returns every descendant of the host, but not the host itself, whose cucs map contains
   * cucName, with each parent listed before its own descendants.
   */
  public List<Tenant> overwritingCucTenants(String cucName)
  {
    return overwritingCucTenants(mHost, cucName);
  }
  
  private List<Tenant> overwritingCucTenants(Tenant parent, String cucName)
  {
    List<Tenant> overwritingTenants = new ArrayList<>();
    
    List<Tenant> children = parent.getTenants();
    if(children != null)
    {
      for (Tenant tenant : children)
      {
        if(tenant.getCucs() != null)
        {
          if(tenant.getCucs().containsKey(cucName))
          {
            overwritingTenants.add(tenant);
          }
        }
        if(tenant.getTenants() != null)
        {
          overwritingTenants.addAll(overwritingCucTenants(tenant, cucName));
        }
      }
    }

    return overwritingTenants;
  }
}
