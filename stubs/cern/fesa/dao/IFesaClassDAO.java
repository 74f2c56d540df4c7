// Stand-in for the host framework's class data-access object, which the lab layer only stores.
package cern.fesa.dao;

public interface IFesaClassDAO {
}
