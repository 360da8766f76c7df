package iaik.cms;

import iaik.utils.InternalErrorException;

/***
 * A Factory for locally used classes
 *
 */

final class LocalFactory extends iaik.utils.Factory
{
    
    /**
     * Creates instances of classes used only inside this package.
     */
    protected LocalFactory()
    {
        super();
    }
    
    
    /***
     * Factory method - creates a new instance of the given locally used class
     *
     * @param theClass the class for which an implementation should be created
     * @return the created Object
     * @exception InternalErrorException if the implementation cannot be created
     */
    
    @Override
    protected Object create(Class theClass)
    {
        // Requires a public or otherwise accessible no-argument constructor; failures become
        // unchecked InternalErrorExceptions.
        try
        {
            return theClass.newInstance();
        }
        catch(InstantiationException ex)
        {
            throw new InternalErrorException("Error creating local implementation!", ex);
        }
        catch(IllegalAccessException ex)
        {
            throw new InternalErrorException("Error creating local implementation!", ex);
        }
    }
    
    
    // overwritten for increased visibility
    
    @Override
    protected Object create(Class theClass, Object parameter, boolean isInstance)
    throws InstantiationException
    {
        // Unchanged behaviour, only made visible to this package.
        return super.create(theClass, parameter, isInstance);
    }
    
    
    @Override
    protected void register(Class theClass, Object implementation, Class forClass)
    {
        super.register(theClass, implementation, forClass);
    }
}
