select * from t_system_params
